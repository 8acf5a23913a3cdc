/*
 * Fills a byte range completely from an InputStream or a RandomAccessFile, where a single read
 * call may return fewer bytes than asked. Both overloads run the same loop and throw IOException
 * when the source ends first.
 */
package com.brivilio.qwframework.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public final class BlockingReader
{
    public static void read(InputStream s, byte[] buffer, int start, int len) throws IOException
    {
        // Each partial read moves start forward and shrinks len: asking for 10 bytes at 0, a read
        // of 6 leaves start 6 and len 4. A len of 0 reads nothing.
        while (len >0){
            int curLen = s.read(buffer, start, len);
            if(curLen <= 0)
            	throw new IOException("Unexpected end of stream");
        	
        	len -= curLen;
        	start += curLen;
        }
    }
    
    public static void read(RandomAccessFile file, byte[] buffer, int start, int len) throws IOException
    {
        while (len >0){
            int curLen = file.read(buffer, start, len);
            if(curLen <= 0)
            	throw new IOException("Unexpected end of stream");
        	
        	len -= curLen;
        	start += curLen;
        }
    }
}
