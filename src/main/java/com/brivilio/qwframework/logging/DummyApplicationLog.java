/*
 * Discards every message. The count stays 0, so every index is out of range for read, and write,
 * close and clear do nothing.
 */
package com.brivilio.qwframework.logging;

public final class DummyApplicationLog extends ApplicationLog
{
   
    public int getCount()
    {
        return 0;
    }

   
    public LogMessage read(int index)
    {
        throw new IndexOutOfBoundsException();
    }

    
    public void write(LogMessage msgItem)
    {
    }

    
    public void close()
    {
    }

    
    public void clear()
    {
    }

}
