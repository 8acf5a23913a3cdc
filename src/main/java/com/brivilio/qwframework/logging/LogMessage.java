/*
 * Base class of log entries, carrying level, UTC time, thread name, source and text, serialized in
 * their QWSerializerFieldOrder. The QWTypeAlias value is the name FileApplicationLog stores in its
 * type records and later resolves through QWTypeManager.
 */
package com.brivilio.qwframework.logging;

import com.brivilio.qwframework.DateTime;
import com.brivilio.qwframework.QWTypeAlias;
import com.brivilio.qwframework.qwremote.QWRemoteMessage;
import com.brivilio.qwframework.serialization.QWSerializerFieldOrder;
import com.brivilio.qwframework.serialization.QWSerializerString;
import com.brivilio.qwframework.serialization.QWSerializerValueType;

@QWTypeAlias(type = "Brivilio.QWFramework.Logging.LogMessage, Brivilio.QWFramework")
public abstract class LogMessage extends QWRemoteMessage
{
    /**
     * Severity levels rise in steps of 0x10, from TRACE (16) to FATAL (96). Every level fits in a
     * positive byte.
     */
    public static final byte TRACE = 0x10;
    public static final byte DEBUG = 0x20;
    public static final byte INFO = 0x30;
    public static final byte WARN = 0x40;
    public static final byte ERROR = 0x50;
    public static final byte FATAL = 0x60;
    
    @QWSerializerFieldOrder(1)
    @QWSerializerValueType
    private DateTime time;
    @QWSerializerFieldOrder(2)
    private byte level;
    /**
     * Each string is written as UTF-8 with a limit of 65534. Thread and source are marked
     * autoIntern; the message text is not.
     */
    @QWSerializerFieldOrder(3)
    @QWSerializerString(autoIntern = true, charsetName = "UTF8", maxBufferLength = 65534)
    private String thread;
    @QWSerializerFieldOrder(4)
    @QWSerializerString(autoIntern = true, charsetName = "UTF8", maxBufferLength = 65534)
    private String source;
    @QWSerializerFieldOrder(5)
    @QWSerializerString(charsetName = "UTF8", maxBufferLength = 65534)
    private String message;

    
    /**
     * The no-arg constructor leaves every field unset.
     */
    public LogMessage()
    {
    }

    /**
     * Time and thread are taken when the message is created, not when it is written. A thread with
     * no name is recorded by its numeric id.
     */
    public LogMessage(byte level)
    {
        this.time = DateTime.getUtcNow();
        this.level = level;
        String name = Thread.currentThread().getName();
        if(name == null)
            name = Long.toString(Thread.currentThread().getId());
        this.thread = name;
    }

    /**
     * Source stays null unless the three-argument constructor is used.
     */
    public LogMessage(byte level, String message)
    {
        this(level);
        this.message = message;
    }

    public LogMessage(byte level, String message, String source)
    {
        this(level, message);
        this.source = source;
    }

    public byte getLevel()
    {
        return this.level;
    }

    public DateTime getUtcTime()
    {
        return this.time;
    }

    public String getThreadName()
    {
        return this.thread;
    }

    public String getSource()
    {
        return this.source;
    }

    public String getMessage()
    {
        return this.message;
    }

    public String getDescription()
    {
        return this.message;
    }
    
    
    /**
     * toString and getDescription both return only the text. ConsoleApplicationLog therefore
     * prints the level, source and thread separately.
     */
    public String toString()
    {
        return this.message;
    }
}
