package com.brivilio.qwframework;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A signed length of time in 100-ns ticks. Its text form is [-][d.]hh:mm:ss[.fffffff].
 */
public final class TimeSpan implements Comparable<TimeSpan>
{
    public static final long TICKS_PER_MILLISECOND = 10000L;
    public static final long TICKS_PER_SECOND = 1000L * TICKS_PER_MILLISECOND;
    public static final long TICKS_PER_MINUTE = 60L * TICKS_PER_SECOND;
    public static final long TICKS_PER_HOUR = 60L * TICKS_PER_MINUTE;
    public static final long TICKS_PER_DAY = 24L * TICKS_PER_HOUR;

    public static final TimeSpan ZERO = new TimeSpan(0);

    private static final Pattern FORMAT =
            Pattern.compile("(-)?(?:(\\d+)|(?:(\\d+)\\.)?(\\d+):(\\d+)(?::(\\d+)(?:\\.(\\d{1,7}))?)?)");

    private final long ticks;

    public TimeSpan(long ticks)
    {
        this.ticks = ticks;
    }

    public TimeSpan(int days, int hours, int minutes, int seconds, int milliseconds)
    {
        this(days * TICKS_PER_DAY + hours * TICKS_PER_HOUR + minutes * TICKS_PER_MINUTE
                + seconds * TICKS_PER_SECOND + milliseconds * TICKS_PER_MILLISECOND);
    }

    /**
     * Rounded to the nearest millisecond.
     */
    public static TimeSpan fromHours(double hours)
    {
        return new TimeSpan(Math.round(hours * 3600000.0) * TICKS_PER_MILLISECOND);
    }

    /**
     * Rounded to the nearest millisecond.
     */
    public static TimeSpan fromDays(double days)
    {
        return new TimeSpan(Math.round(days * 86400000.0) * TICKS_PER_MILLISECOND);
    }

    /**
     * Reads [-]d, or [-][d.]hh:mm[:ss[.fffffff]] with hours below 24 and minutes and seconds
     * below 60; anything else throws IllegalArgumentException.
     */
    public static TimeSpan parse(String s)
    {
        Matcher m = FORMAT.matcher(s.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("Invalid TimeSpan: " + s);
        }
        long ret;
        if (m.group(2) != null) {
            ret = Long.parseLong(m.group(2)) * TICKS_PER_DAY;
        } else {
            int hours = Integer.parseInt(m.group(4));
            int minutes = Integer.parseInt(m.group(5));
            int seconds = m.group(6) == null ? 0 : Integer.parseInt(m.group(6));
            if (hours > 23 || minutes > 59 || seconds > 59) {
                throw new IllegalArgumentException("TimeSpan out of range: " + s);
            }
            ret = hours * TICKS_PER_HOUR + minutes * TICKS_PER_MINUTE + seconds * TICKS_PER_SECOND;
            if (m.group(3) != null) {
                ret += Long.parseLong(m.group(3)) * TICKS_PER_DAY;
            }
            if (m.group(7) != null) {
                ret += Long.parseLong((m.group(7) + "000000").substring(0, 7));
            }
        }
        return new TimeSpan(m.group(1) != null ? -ret : ret);
    }

    public long getTicks()
    {
        return ticks;
    }

    public int getHours()
    {
        return (int) ((ticks / TICKS_PER_HOUR) % 24);
    }

    public int getMinutes()
    {
        return (int) ((ticks / TICKS_PER_MINUTE) % 60);
    }

    public int getSeconds()
    {
        return (int) ((ticks / TICKS_PER_SECOND) % 60);
    }

    public int getMilliseconds()
    {
        return (int) ((ticks / TICKS_PER_MILLISECOND) % 1000);
    }

    public TimeSpan add(TimeSpan ts)
    {
        return new TimeSpan(ticks + ts.ticks);
    }

    public TimeSpan subtract(TimeSpan ts)
    {
        return new TimeSpan(ticks - ts.ticks);
    }

    @Override
    public int compareTo(TimeSpan ts)
    {
        return Long.compare(ticks, ts.ticks);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof TimeSpan && ((TimeSpan) o).ticks == ticks;
    }

    @Override
    public int hashCode()
    {
        return Long.hashCode(ticks);
    }

    @Override
    public String toString()
    {
        long t = Math.abs(ticks);
        long days = t / TICKS_PER_DAY;
        String ret = String.format("%s%s%02d:%02d:%02d", ticks < 0 ? "-" : "", days > 0 ? days + "." : "",
                t / TICKS_PER_HOUR % 24, t / TICKS_PER_MINUTE % 60, t / TICKS_PER_SECOND % 60);
        long fraction = t % TICKS_PER_SECOND;
        return fraction == 0 ? ret : ret + String.format(".%07d", fraction);
    }
}
