/*
 * Prints each message as one line to standard error and keeps nothing. Counting and reading
 * therefore throw RuntimeException, and close and clear do nothing.
 */
package com.brivilio.qwframework.logging;

public final class ConsoleApplicationLog extends ApplicationLog
{
    @Override
    public int getCount()
    {
        throw new RuntimeException();
    }

    @Override
    public LogMessage read(int index)
    {
        throw new RuntimeException();
    }

    @Override
    public void write(LogMessage msgItem)
    {
        // The level prints in decimal, so ERROR (0x50) shows as Level=80. Text is the message's
        // toString.
        System.err.println(String.format("%s - Level=%d, Source=%s, Thread=%s, Text=%s", msgItem.getUtcTime().toString(), msgItem.getLevel(), msgItem.getSource(), msgItem.getThreadName(), msgItem.toString()));
    }

    @Override
    public void close()
    {
    }

    @Override
    public void clear()
    {
    }

}
