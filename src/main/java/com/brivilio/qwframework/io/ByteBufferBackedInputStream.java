package com.brivilio.qwframework.io;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads the bytes between the buffer's position and its limit, moving the buffer's own position.
 */
public final class ByteBufferBackedInputStream extends InputStream
{
    private final ByteBuffer buffer;

    public ByteBufferBackedInputStream(ByteBuffer buffer)
    {
        this.buffer = buffer;
    }

    @Override
    public int read()
    {
        return buffer.hasRemaining() ? buffer.get() & 0xff : -1;
    }

    @Override
    public int read(byte[] bytes, int off, int len)
    {
        if (!buffer.hasRemaining()) {
            return -1;
        }
        len = Math.min(len, buffer.remaining());
        buffer.get(bytes, off, len);
        return len;
    }
}
