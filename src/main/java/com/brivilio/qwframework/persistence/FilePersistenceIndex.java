/*
 * Names one record in a data file by its start position and byte length, and classifies the pair
 * as good (both non-negative), lost (position 0, length -1) or invalid (both negative, made by
 * negating a good pair). Pairs print and parse as "position.length", and equality compares both
 * fields.
 */
package com.brivilio.qwframework.persistence;

public final class FilePersistenceIndex 
{
	/**
	 * Position 0 with length 0, which isGood reports as good.
	 */
	public static final FilePersistenceIndex NULL = new FilePersistenceIndex(0, 0);
	/**
	 * Position 0 with length -1: isLost is true, while isGood and isInvalid are both false.
	 */
	public static final FilePersistenceIndex LOST = new FilePersistenceIndex(0, -1);
	
    private long position;
    private int length;
    
    public FilePersistenceIndex()
    {
    	// empty
    }

    public FilePersistenceIndex(long position, int length) {
        this.position = position;
        this.length = length;
    }

    public boolean isInvalid()
    {
        return position < 0 && length < 0;
    }

    public static boolean isInvalid(long position, int length)
    {
        return position < 0 && length < 0;
    }
    
    public boolean isLost() 
    {
        return position == 0 && length == -1;
    }

    public static boolean isLost(long position, int length) 
    {
        return position == 0 && length == -1;
    }    

    public boolean isGood()
    {
        return position >= 0 && length >= 0;
    }

    public static boolean isGood(long position, int length)
    {
        return position >= 0 && length >= 0;
    }
    
    public static FilePersistenceIndex getInvalid(long position, int length) 
    {
        // Negates both fields, so (100, 12) becomes (-100, -12), which isInvalid reports.
        return new FilePersistenceIndex(-position, -length);
    }

    public void setInvalid(long position, int length)
    {
        this.position = -position;
        this.length = -length;
    }

    public long getPosition()
    {
        return position;
    }

    public int getLength() 
    {
        return length;
    }
    
    public String toString()
    {
        return Long.toString(position) + "." + Integer.toString(length);
    }
    
    public static FilePersistenceIndex parse(String s)
    {
        // The dot matches toString, so "100.12" parses back to position 100 and length 12, and
        // "-100.-12" parses back to an invalid pair.
        String tokens[] = s.split("\\.");
        return new FilePersistenceIndex(Long.parseLong(tokens[0]), Integer.parseInt(tokens[1]));
    }
    
    public boolean equals(Object obj)
    {
        boolean result = false;
        if (obj instanceof FilePersistenceIndex)
        {
            FilePersistenceIndex i = (FilePersistenceIndex)obj;
            result = position ==  i.position && length == i.length;
        }
        return result;
    }

    public int hashCode()
    {
        // Uses only the low 32 bits of position, so pairs that differ only in length share a hash,
        // which equals still tells apart.
        return (int)position;
    }

    public boolean equals(long position, int length)
    {
        return this.position == position && this.length == length;
    }

    /**
     * Overwrites both fields in place; MessageFilePersistence uses this to hand back a written
     * record's position and length.
     */
    public void reset(long position, int length)
    {
        this.position = position;
        this.length = length;
    }
        
    public void reset(FilePersistenceIndex i)
    {
        this.position = i.position;
        this.length = i.length;
    }
}
