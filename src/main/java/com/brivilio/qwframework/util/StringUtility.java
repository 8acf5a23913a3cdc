package com.brivilio.qwframework.util;

public final class StringUtility
{
    public static boolean stringIsNullOrEmpty(String s)
    {
        return s == null || s.length() == 0;
    }
}
