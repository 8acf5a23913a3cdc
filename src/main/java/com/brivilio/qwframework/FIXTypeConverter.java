/*
 * Converts between protocol text and DateTime, TimeSpan and double values. The to-string methods
 * build fixed-width, zero-padded fields through FIXFormatAlgorithm.encodeUIntValue. The parse
 * methods read fixed-position digit fields through dateTimeNumberFromString, and parseTimestamp
 * and parseTime then check length, separators and ranges before building the result. Timestamps
 * have the form YYYYMMDD-HH:MM:SS with an optional .sss, dates YYYYMMDD, and times HH:MM:SS with
 * an optional .sss.
 */
package com.brivilio.qwframework;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class FIXTypeConverter
{
    /**
     * At least one integer digit and up to 17 fraction digits, with trailing zeros dropped, so 2.0
     * prints as "2" and 0.25 as "0.25".
     */
    private static String FLOAT_FORMAT = "0.#################";
    // The protocol's decimal separator is '.', whatever the machine's locale.
    private static DecimalFormat FLOAT_FORMATTER = new DecimalFormat(FLOAT_FORMAT, DecimalFormatSymbols.getInstance(Locale.US));

    private static final String ERR_UNEXPECTED_END_OF_STRING = "Incorrect data format for value of Date or time data type, unexpected end of string.";
    private static final String ERR_EXPECTING_0_9 = "Incorrect data format for value of Date or time data type, expecting '0'-'9'.";
    
    /**
     * Reads len ASCII digits from start, most significant first: "0915" gives 0, 9, 91, 915. The
     * length check comes first, so a short string raises NumberFormatException instead of an index
     * error; the widths used here are at most 4, so the result cannot overflow.
     */
    private static int dateTimeNumberFromString(String s, int start, int len)
    {
        int ret=0;
        if (s.length() < start + len)
            throw new NumberFormatException(ERR_UNEXPECTED_END_OF_STRING);
        for(int i=start; i<start+len; i++)
        {
            char curChar = s.charAt(i);
            if (curChar >= '0' && curChar <= '9')
            {
                ret *= 10;
                ret += curChar - '0';
            } 
            else
            {
                throw new NumberFormatException(ERR_EXPECTING_0_9);
           }
        }
        return ret;
    }
    
    public static String floatToString(double value)
    {
        return FLOAT_FORMATTER.format(value);
    }

    /**
     * Each field is zero-padded to its width, so 9 hours, 5 minutes and 2 seconds give "09:05:02";
     * each field must fit its width for the fixed layout to hold.
     */
    public static String timestampToString(DateTime value, boolean hasMilli)
    {
        StringBuilder sb = new StringBuilder();
        FIXFormatAlgorithm.encodeUIntValue(value.getYear(), sb, 4);
        FIXFormatAlgorithm.encodeUIntValue(value.getMonth(), sb, 2);
        FIXFormatAlgorithm.encodeUIntValue(value.getDay(), sb, 2);
        sb.append('-');
        FIXFormatAlgorithm.encodeUIntValue(value.getHour(), sb, 2);
        sb.append(':');
        FIXFormatAlgorithm.encodeUIntValue(value.getMinute(), sb, 2);
        sb.append(':');
        FIXFormatAlgorithm.encodeUIntValue(value.getSecond(), sb, 2);
        if(hasMilli)
        {
            sb.append('.');
            FIXFormatAlgorithm.encodeUIntValue(value.getMillisecond(), sb, 3);
        }
        return(sb.toString());
    }
    
    public static String dateToString(DateTime value)
    {
        StringBuilder sb = new StringBuilder();
        FIXFormatAlgorithm.encodeUIntValue(value.getYear(), sb, 4);
        FIXFormatAlgorithm.encodeUIntValue(value.getMonth(), sb, 2);
        FIXFormatAlgorithm.encodeUIntValue(value.getDay(), sb, 2);
        return(sb.toString());
    }

    public static String timeToString(TimeSpan value, boolean hasMilli)
    {
        StringBuilder sb = new StringBuilder();
        FIXFormatAlgorithm.encodeUIntValue(value.getHours(), sb, 2);
        sb.append(':');
        FIXFormatAlgorithm.encodeUIntValue(value.getMinutes(), sb, 2);
        sb.append(':');
        FIXFormatAlgorithm.encodeUIntValue(value.getSeconds(), sb, 2);
        if(hasMilli)
        {
            sb.append('.');
            FIXFormatAlgorithm.encodeUIntValue(value.getMilliseconds(), sb, 3);
        }
        return(sb.toString());
    }
    
    /**
     * All digit fields are read before the length check, so a string shorter than 17 characters
     * fails with the end-of-string message rather than the garbage message.
     */
    public static DateTime parseTimestamp(String value, DateTimeKind kind)
    {
        int nYear= dateTimeNumberFromString(value, 0, 4);
        int nMonth= dateTimeNumberFromString(value, 4, 2);
        int nDay= dateTimeNumberFromString(value, 6, 2);
        int nHour= dateTimeNumberFromString(value, 9, 2);
        int nMinute= dateTimeNumberFromString(value, 12, 2);
        int nSecond= dateTimeNumberFromString(value, 15, 2);
        int nMilli = 0;

        boolean hasMillis = false;
          
        // 21 characters means a .sss suffix and 17 means none; any other length is rejected.
        if (value.length() == 21)
        {
            nMilli = dateTimeNumberFromString(value, 18, 3);
            hasMillis = true;
        }
        else if (value.length() != 17)
            throw new NumberFormatException("Garbage data in TimeStamp string.");

        if (value.charAt(8) != '-' || value.charAt(11) != ':' || value.charAt(14) != ':' || (hasMillis && (value.charAt(17) != '.')))
            throw new NumberFormatException("UTCTimestamp data type, '-', ':', '.' expected.");

        // Second may be 60, day is only checked against 1 to 31 whatever the month, and the year
        // is not checked at all.
        if (nHour > 23 || nMinute > 59 || nSecond > 60 ||
             nMonth < 1 || nMonth > 12 || nDay < 1 || nDay > 31)
            throw new NumberFormatException("Value is incorrect (out of range) for this tag with UTCTimestamp data type...");
          
        return ( new DateTime(nYear, nMonth, nDay, nHour, nMinute, nSecond, nMilli, kind) );
    }

    /**
     * Only the first eight characters are read; unlike the other parsers there is no length,
     * separator or range check here, and 0 is passed for hour, minute and second.
     */
    public static DateTime parseDate(String value, DateTimeKind kind)
    {
        int nYear= dateTimeNumberFromString(value, 0, 4);
        int nMonth= dateTimeNumberFromString(value, 4, 2);
        int nDay= dateTimeNumberFromString(value, 6, 2);
        
        return(new DateTime(nYear, nMonth, nDay, 0, 0, 0, kind));
    }
    
    public static TimeSpan parseTime(String value)
    {
        int nHour= dateTimeNumberFromString(value, 0, 2);
        int nMinute= dateTimeNumberFromString(value, 3, 2);
        int nSecond= dateTimeNumberFromString(value, 6, 2);
        int nMilli= 0;
        boolean hasMillis = false;
          
        // 12 characters means a .sss suffix and 8 means none; as in parseTimestamp, a string that
        // is too short fails earlier, while the digit fields are read.
        if (value.length() == 12)
        {
            nMilli= dateTimeNumberFromString(value, 9, 3);
            hasMillis = true;
        }
        else if (value.length() != 8)
            throw new NumberFormatException("Garbage data in UTCTimeOnly string.");

        if (value.charAt(2) != ':' || value.charAt(5) != ':' || (hasMillis && (value.charAt(8) != '.')))
            throw new NumberFormatException("UTCTimeOnly data type, ':', '.' expected.");

        if (nHour > 23 || nMinute > 59 || nSecond > 60)
            throw new NumberFormatException("Value is incorrect (out of range) for this tag with UTCTimeOnly data type...");

        return(new TimeSpan(0, nHour, nMinute, nSecond, nMilli));
    }
}
