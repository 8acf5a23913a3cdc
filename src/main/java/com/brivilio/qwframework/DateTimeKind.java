package com.brivilio.qwframework;

public enum DateTimeKind
{
    /**
     * The time represented is not specified as either local time or Coordinated Universal Time (UTC).
     */
    Unspecified,
        
    /**
     * The time represented is UTC.
     */
    Utc,
        
    /**
     * The time represented is local time.
     */
    Local;
    
    /**
     * Maps 0, 1 and 2 to the constants in declaration order; any other value throws
     * IllegalArgumentException.
     */
    public static DateTimeKind fromOrdinal(int value)
    {
        if(value == 0)
            return Unspecified;
        if(value == 1)
            return Utc;
        if(value == 2)
            return Local;
        throw new IllegalArgumentException();
    }
}
