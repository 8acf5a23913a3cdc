/*
 * Packs a level and a file position into one long, with the level in the top 8 bits and the
 * position in the low 56. Level 0x30 at position 1000 is stored as 0x30000000000003E8.
 */
package com.brivilio.qwframework.logging;

import com.brivilio.qwframework.serialization.QWSerializerFieldOrder;

public final class LogMessageIndex
{
    @QWSerializerFieldOrder(1)
    private long levelPosition;
    @QWSerializerFieldOrder(2)
    int msgType;
    @QWSerializerFieldOrder(3)
    int length;

    LogMessageIndex(byte level, long position, int length, int msgType)
    {
        // The position must be below 2^56, or its high bits would mix with the level.
        this.levelPosition = ((long) level << 56) | position;
        this.msgType = msgType;
        this.length = length;
    }

    public byte getLevel()
    {
        // The shift copies the sign bit, but the cast keeps only the low 8 bits, which hold the
        // level.
        return (byte)(this.levelPosition >> 56);
    }
    public long getPosition()
    {
        return (this.levelPosition & 0x00FFFFFFFFFFFFFFL);
    }
}
