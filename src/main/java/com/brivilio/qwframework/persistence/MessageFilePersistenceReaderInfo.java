/*
 * Carries what beginRead(int) hands out: the data file handle, already at the message start, and
 * the message length, with -1 marking a placeholder. Only package code can set the fields.
 */
package com.brivilio.qwframework.persistence;

import java.io.RandomAccessFile;

public class MessageFilePersistenceReaderInfo 
{
    private RandomAccessFile file;
    private int length;

    MessageFilePersistenceReaderInfo()
    {
        this(null, -1);
    }

    MessageFilePersistenceReaderInfo(RandomAccessFile file, int length)
    {
        this.file = file;
        this.length = length;
    }

    public RandomAccessFile getFile()
    {
        return file;
    }


    public int getLength()
    {
        return length;
    }


    void setFile(RandomAccessFile file)
    {
        this.file = file;
    }


    void setLength(int length)
    {
        this.length = length;
    }
}
