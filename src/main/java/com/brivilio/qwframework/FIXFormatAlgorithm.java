package com.brivilio.qwframework;

public final class FIXFormatAlgorithm
{
    private static final String ERR_UNEXPECTED_END_OF_STRING = "Incorrect data format for value of Date or time data type, unexpected end of string.";
    private static final String ERR_EXPECTING_0_9 = "Incorrect data format for value of Date or time data type, expecting '0'-'9'.";
    
    /**
     * Ten to the power of the index; the digit loops divide by it to peel off one leading digit at a
     * time.
     */
    private static int [] powersOfTen = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000};

    /**
     * Determines the length of an int when it will be converted to a string representation.
     */
    public static int intLength(int value)
    {
        int ret;

        boolean neg = false;
        int n;

        if(value < 0)
        {
            n = -value;
            neg = true;
        }
        else
            n = value;

        if (n < 10)
            ret = 1;
        else if (n < 100)
            ret = 2;
        else if(n < 1000)
            ret = 3;
        else if(n < 10000)
            ret = 4;
        else if (n < 100000)
            ret = 5;
        else if (n < 1000000)
            ret = 6;
        else if (n < 10000000)
            ret = 7;
        else if (n < 100000000)
            ret = 8;
        else if (n < 1000000000)
            ret = 9;
        else
            ret = 10;

        // The minus sign takes one character, so -42 gives 2 digits plus 1, which is 3.
        if(neg)
            ret++;
        
        return ret;
    }
    
    /**
     * Converts value into its string representation and copies it into "buffer" starting at next.
     * Returns the index following the last written byte.
     */
    public static int encodeIntValue(int value, byte[] buffer, int next)
    {
        int n;
        
        if(value < 0)
        {
            n = -value;
            buffer[next++] = (byte) '-';
        }
        else
            n = value;
        
        // i is the power of ten of the leading digit: 4711 gives i = 3, so the first division is
        // by 1000.
        int i;
        if (n < 10)
            i = 0;
        else if (n < 100)
            i = 1;
        else if(n < 1000)
            i = 2;
        else if(n < 10000)
            i = 3;
        else if (n < 100000)
            i = 4;
        else if (n < 1000000)
            i = 5;
        else if (n < 10000000)
            i = 6;
        else if (n < 100000000)
            i = 7;
        else if (n < 1000000000)
            i = 8;
        else
            i = 9;

        // One digit is written per power of ten from i down to 0, so inner zeros are kept: 4050
        // writes 4, 0, 5, 0.
        while(true)
        {
            int q = n / powersOfTen[i];
            buffer[next++] = (byte) ('0' + q);
            n -= q*powersOfTen[i];
            i = i - 1;
            if (i<0) break;
        }

        return next;
    }
    
    /**
     * Converts value into its string representation and appends it to sb
     */
    public static void encodeIntValue(int value, StringBuilder sb)
    {
        int n;
        
        if(value < 0)
        {
            n = (- value);
            sb.append('-');
        }
        else
            n = value;
        
        int i;
        if (n < 10)
            i = 0;
        else if (n < 100)
            i = 1;
        else if(n < 1000)
            i = 2;
        else if(n < 10000)
            i = 3;
        else if (n < 100000)
            i = 4;
        else if (n < 1000000)
            i = 5;
        else if (n < 10000000)
            i = 6;
        else if (n < 100000000)
            i = 7;
        else if (n < 1000000000)
            i = 8;
        else
            i = 9;
        
        while(true)
        {
            int q = n / powersOfTen[i];
            sb.append((char) ('0' + q));
            n -= q*powersOfTen[i];
            i = i - 1;
            if (i<0) break;
        }
    }

    /**
     * Converts value into its string representation of "len" digits and copies it into "buffer" starting at "next".
     * Returns the index following the last written byte.
     */
    public static int encodeUIntValue(int value, byte[] buffer, int next, int len)
    {
        int i, n;
        assert value >= 0;
        n = value;

        // Writes exactly len digits with leading zeros, so 7 with len 2 writes "07". len must be 1
        // to 10, the size of powersOfTen, and value must fit in len digits.
        i = len - 1;
        while(true)
        {
            int q = n / powersOfTen[i];
            buffer[next++] = (byte) ('0' + q);
            n -= q * powersOfTen[i];
            i = i - 1;
            if (i < 0) break;
        }

        return next;
    }
    
    /**
     * Converts value into its string representation of "len" digits and appends it to sb
     */
    public static void encodeUIntValue(int value, StringBuilder sb, int len)
    {
        int i, n;
        assert value >= 0;
        n = value;

        // Same padding rule as the byte-buffer overload: 5 with len 3 appends "005".
        i = len - 1;
        while(true)
        {
            int q = n / powersOfTen[i];
            sb.append((char) ('0' + q));
            n -= q * powersOfTen[i];
            i = i - 1;
            if (i < 0) break;
        }
    }

    /**
     * Converts string to int. Extracts characters starting at "start" of length "len".
     * Each test character must be [0-9]
     */
    public static int numberFromString(String s, int start, int len) 
    {
        int ret=0;
        // The whole span is checked before reading, so a short string fails with the end-of-string
        // message and not a StringIndexOutOfBoundsException. Signs and spaces are rejected, and
        // len 0 returns 0.
        if (s.length() < start + len)
            throw new NumberFormatException(ERR_UNEXPECTED_END_OF_STRING);
        for(int i=start; i< start + len; i++)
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
}
