/*
 * Abstract log with a process-wide default instance, which starts as a ConsoleApplicationLog and
 * can be replaced through setDefault. Implementations count, read by index, append, clear and
 * close messages.
 */
package com.brivilio.qwframework.logging;

public abstract class ApplicationLog
{
    private static ApplicationLog defaultLog = new ConsoleApplicationLog();

    public static ApplicationLog getDefault()
    {
        return defaultLog;
    }

    public static void setDefault(ApplicationLog log)
    {
        defaultLog = log;
    }

    public abstract int getCount();

    public abstract LogMessage read(int index);

    public abstract void write(LogMessage msgItem);

    public abstract void close();
    
    public abstract void clear();
}
