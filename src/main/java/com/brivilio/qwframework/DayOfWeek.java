/*
 * Names the seven days from Sunday to Saturday; fromInteger maps 0 through 6 to them in that
 * order, matching each constant's ordinal, and throws IllegalArgumentException for any other
 * number.
 */
package com.brivilio.qwframework;

/**
 * Specifies a day of the week.
 */
public enum DayOfWeek
{
    Sunday,
    Monday,
    Tuesday,
    Wednesday,
    Thursday,
    Friday,
    Saturday;

    public static DayOfWeek fromInteger(int value)
    {
        if(value == 0)
            return Sunday; 
        if(value == 1)
            return Monday;
        if(value == 2)
            return Tuesday;
        if(value == 3)
            return Wednesday;
        if(value == 4)
            return Thursday;
        if(value == 5)
            return Friday;
        if(value == 6)
            return Saturday;
        throw new IllegalArgumentException("DayOfWeek out ofrange.");
    }
}
