package com.brivilio.qwframework;

import java.time.LocalDate;

/**
 * A point in time as 100-ns ticks since 0001-01-01 00:00 on the proleptic Gregorian calendar,
 * with a DateTimeKind. The one long field, the ticks with the kind's ordinal in its top two bits,
 * is the serialized form. Comparison and equality look at the ticks alone.
 */
public final class DateTime implements Comparable<DateTime>
{
    private static final long TICKS_MASK = 0x3FFFFFFFFFFFFFFFL;
    private static final int KIND_SHIFT = 62;
    /** Days from 0001-01-01 to 1970-01-01. */
    private static final long DAYS_TO_EPOCH = 719162L;
    private static final long MAX_TICKS = 3155378975999999999L;

    public static final DateTime MIN_VALUE = new DateTime(0L, DateTimeKind.Unspecified);
    /** 9999-12-31 23:59:59.9999999. */
    public static final DateTime MAX_VALUE = new DateTime(MAX_TICKS, DateTimeKind.Unspecified);

    private long data;

    /**
     * For the serializer.
     */
    private DateTime()
    {
    }

    public DateTime(long ticks, DateTimeKind kind)
    {
        if (ticks < 0 || ticks > MAX_TICKS) {
            throw new IllegalArgumentException("ticks");
        }
        this.data = ticks | ((long) kind.ordinal() << KIND_SHIFT);
    }

    public DateTime(int year, int month, int day, int hour, int minute, int second, DateTimeKind kind)
    {
        this(year, month, day, hour, minute, second, 0, kind);
    }

    /**
     * The date must exist and the time of day lie in 00:00:00.000 to 23:59:59.999, else
     * IllegalArgumentException (DateTimeException for the date) is thrown.
     */
    public DateTime(int year, int month, int day, int hour, int minute, int second, int millisecond, DateTimeKind kind)
    {
        this(dayTicks(year, month, day) + timeTicks(hour, minute, second, millisecond), kind);
    }

    private static long dayTicks(int year, int month, int day)
    {
        return (LocalDate.of(year, month, day).toEpochDay() + DAYS_TO_EPOCH) * TimeSpan.TICKS_PER_DAY;
    }

    private static long timeTicks(int hour, int minute, int second, int millisecond)
    {
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59 || second < 0 || second > 59
                || millisecond < 0 || millisecond > 999) {
            throw new IllegalArgumentException("Time of day out of range.");
        }
        return new TimeSpan(0, hour, minute, second, millisecond).getTicks();
    }

    public static DateTime getUtcNow()
    {
        return new DateTime((System.currentTimeMillis() + DAYS_TO_EPOCH * 86400000L) * TimeSpan.TICKS_PER_MILLISECOND,
                DateTimeKind.Utc);
    }

    public long getTicks()
    {
        return data & TICKS_MASK;
    }

    public DateTimeKind getKind()
    {
        return DateTimeKind.fromOrdinal((int) (data >>> KIND_SHIFT));
    }

    private long getDays()
    {
        return getTicks() / TimeSpan.TICKS_PER_DAY;
    }

    private LocalDate toLocalDate()
    {
        return LocalDate.ofEpochDay(getDays() - DAYS_TO_EPOCH);
    }

    public int getYear()
    {
        return toLocalDate().getYear();
    }

    /**
     * 1 to 12.
     */
    public int getMonth()
    {
        return toLocalDate().getMonthValue();
    }

    public int getDay()
    {
        return toLocalDate().getDayOfMonth();
    }

    public int getHour()
    {
        return getTimeOfDay().getHours();
    }

    public int getMinute()
    {
        return getTimeOfDay().getMinutes();
    }

    public int getSecond()
    {
        return getTimeOfDay().getSeconds();
    }

    public int getMillisecond()
    {
        return getTimeOfDay().getMilliseconds();
    }

    public DayOfWeek getDayOfWeek()
    {
        // 0001-01-01 was a Monday.
        return DayOfWeek.fromInteger((int) ((getDays() + 1) % 7));
    }

    /**
     * Midnight of the same day, of the same kind.
     */
    public DateTime getDate()
    {
        return new DateTime(getDays() * TimeSpan.TICKS_PER_DAY, getKind());
    }

    public TimeSpan getTimeOfDay()
    {
        return new TimeSpan(getTicks() % TimeSpan.TICKS_PER_DAY);
    }

    public DateTime add(TimeSpan value)
    {
        return new DateTime(getTicks() + value.getTicks(), getKind());
    }

    public DateTime subtract(TimeSpan value)
    {
        return new DateTime(getTicks() - value.getTicks(), getKind());
    }

    public TimeSpan subtract(DateTime value)
    {
        return new TimeSpan(getTicks() - value.getTicks());
    }

    /**
     * The days are rounded to the nearest millisecond.
     */
    public DateTime addDays(double days)
    {
        return add(TimeSpan.fromDays(days));
    }

    @Override
    public int compareTo(DateTime value)
    {
        return Long.compare(getTicks(), value.getTicks());
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof DateTime && ((DateTime) o).getTicks() == getTicks();
    }

    @Override
    public int hashCode()
    {
        return Long.hashCode(getTicks());
    }

    /**
     * yyyy-MM-dd HH:mm:ss.fff
     */
    @Override
    public String toString()
    {
        return String.format("%04d-%02d-%02d %02d:%02d:%02d.%03d", getYear(), getMonth(), getDay(), getHour(),
                getMinute(), getSecond(), getMillisecond());
    }
}
