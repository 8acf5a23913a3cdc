/*
 * Writes short, int and long values into byte arrays little-endian, lowest byte first, and reads
 * them back; each copyBytes overload is mirrored by a to method, so writing and then reading at
 * the same index restores the value. Callers must leave room for 2, 4 or 8 bytes from startIndex.
 */
package com.brivilio.qwframework;

public final class QWBitConverter
{
    public static void copyBytes(short value, byte [] buffer, int startIndex) 
    {
        int numShifts = 0;
        for(int i = 0; i < 2; ++i) { // Java shifting on primitives operates on Int at the least.
            // The cast keeps only the low 8 bits of each shift, so sign extension from the
            // arithmetic shift never reaches the buffer; 0x1234 writes 0x34 and then 0x12.
            buffer[startIndex++] = (byte)(value >> numShifts);
            numShifts += 8;
        }
    }
    
    public static void copyBytes(int value, byte [] buffer, int startIndex) 
    {
        int numShifts = 0;
        for(int i = 0; i < 4; ++i) { 
            buffer[startIndex++] = (byte)(value >> numShifts);
            numShifts += 8;
        }
    }

    public static void copyBytes(long value, byte [] buffer, int startIndex) 
    {
        int numShifts = 0;
        for(int i = 0; i < 8; ++i) { 
            buffer[startIndex++] = (byte)(value >> numShifts);
            numShifts += 8;
        }
    }

    // Reads little-endian: the highest byte comes last in the buffer.
    public static short toShort(byte [] buffer, int startIndex)
    {
        short ret = 0;
        // Masking with 0xFF stops negative bytes from sign-extending; bytes 0x34, 0x12 give (0x12
        // << 8) | 0x34 = 0x1234.
        ret = (short)((ret | (buffer[startIndex + 1] & 0xFF)) << 8);
        ret = (short)((ret | (buffer[startIndex] & 0xFF)));
        return ret;
    }
    
    public static int toInt(byte [] buffer, int startIndex)
    {
        int ret = 0;
        ret = (ret | (buffer[startIndex + 3] & 0xFF)) << 8;
        ret = (ret | (buffer[startIndex + 2] & 0xFF)) << 8;
        ret = (ret | (buffer[startIndex + 1] & 0xFF)) << 8;
        ret = (ret | (buffer[startIndex] & 0xFF));
        return ret;
    }

    public static long toLong(byte [] buffer, int startIndex)
    {
        long ret = 0L;
        ret = (ret | (buffer[startIndex + 7] & 0xFF)) << 8;
        ret = (ret | (buffer[startIndex + 6] & 0xFF)) << 8;
        ret = (ret | (buffer[startIndex + 5] & 0xFF)) << 8;
        ret = (ret | (buffer[startIndex + 4] & 0xFF)) << 8;
        ret = (ret | (buffer[startIndex + 3] & 0xFF)) << 8;
        ret = (ret | (buffer[startIndex + 2] & 0xFF)) << 8;
        ret = (ret | (buffer[startIndex + 1] & 0xFF)) << 8;
        ret = (ret | (buffer[startIndex] & 0xFF));
        return ret;
    }
}
