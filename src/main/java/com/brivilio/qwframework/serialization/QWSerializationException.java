package com.brivilio.qwframework.serialization;

import java.io.IOException;

/**
 * Thrown when a type can't be serialized or a stream holds data that does not fit its type.
 */
public class QWSerializationException extends IOException
{
    private static final long serialVersionUID = 1L;

    public QWSerializationException(String message)
    {
        super(message);
    }

    public QWSerializationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
