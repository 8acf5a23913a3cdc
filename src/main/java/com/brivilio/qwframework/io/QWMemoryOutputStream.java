/*
 * An OutputStream that collects bytes in a growable array. position is the write cursor and length
 * is the end of the written data. A write at position overwrites or extends, and length grows to
 * the furthest byte written. Callers can move position within 0..length, resize with length(int),
 * and read the backing array through buffer(), whose size may exceed length.
 */
package com.brivilio.qwframework.io;

import java.io.IOException;
import java.io.OutputStream;

public class QWMemoryOutputStream extends OutputStream
{
    private byte[] buffer;
    private int length;
    private int position;

    public QWMemoryOutputStream()
    {
        this.buffer = null;
        this.length = 0;
        this.position = 0;
    }

    /**
     * Rounds the capacity up to a power of two of at least 4: 10 gives 16, and 0 gives 4.
     */
    public QWMemoryOutputStream(int capacity)
    {
        int size = 4;
        for (; size < capacity; size *= 2)
            ;

        this.buffer = new byte[size];
        this.length = 0;
        this.position = 0;
    }

    /**
     * The given array becomes the buffer by assignment, and all of its bytes count as written.
     */
    public QWMemoryOutputStream(byte[] bytes)
    {
        this.buffer = bytes;
        this.position = 0;
        this.length = bytes.length;
    }

    @Override
    public void write(int oneByte) throws IOException
    {
        byte value = (byte) oneByte;
        // setCapacity grows the array before the byte is stored. On a stream built with no buffer,
        // this allocates the first one.
        setCapacity(position + 1);
        buffer[position] = value;
        position++;
        if (position > length)
            length = position;
    }

    @Override
    public void write(byte[] data, int offset, int count)
    {
        setCapacity(position + count);
        System.arraycopy(data, offset, this.buffer, this.position, count);
        this.position += count;
        if (this.position > this.length)
            this.length = this.position;
    }

    @Override
    public void write(byte[] data)
    {
        write(data, 0, data.length);    
    }
    
    public byte[] buffer()
    {
        return this.buffer;
    }
    
    public int length()
    {
        return this.length;
    }
    
    /**
     * Growing the length keeps the existing bytes. Shrinking it pulls position back so the cursor
     * never passes the end.
     */
    public void length(int value)
    {
        setCapacity(value);
        this.length = value;
        if(this.position > this.length)
            this.position = this.length;
    }
    
    public int position()
    {
        return this.position;
    }
    
    public void position(int value) throws IOException
    {
        if(value > this.length || value < 0){
            throw new IOException("QWMemoryStream.Position");
        }
        this.position = value;
    }
    
    /**
     * Never shrinks the array. A new array is the smallest power of two, at least 4, that holds
     * capacity, and only the first length bytes are copied: growing a 4-byte buffer to hold 5
     * bytes gives 8.
     */
    public void setCapacity(int capacity)
    {
        if (this.buffer == null || this.buffer.length < capacity)
        {
            int newCapacity = 4;
            for (; newCapacity < capacity; newCapacity *= 2)
                ;

            byte[] newBuffer = new byte[newCapacity];
            if (this.length > 0){
                System.arraycopy(this.buffer, 0, newBuffer, 0, this.length);
            }
            this.buffer = newBuffer;
        }
    }
}
