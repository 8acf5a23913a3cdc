package com.brivilio.qwframework.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Writes and reads the objects of one type; QWSerializerFactory.getSerializer hands them out.
 */
public abstract class QWObjectSerializer
{
    public abstract void serialize(Object o, OutputStream s) throws QWSerializationException, IOException;

    public abstract void serialize(Object o, RandomAccessFile s) throws QWSerializationException, IOException;

    public abstract Object deserialize(InputStream s) throws QWSerializationException, IOException;

    public abstract Object deserialize(RandomAccessFile s) throws QWSerializationException, IOException;

    public abstract Class<?> getObjectType();
}
