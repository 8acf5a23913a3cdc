/*
 * Models one yearly daylight-saving transition as a rule (month, weekday, which occurrence of that
 * weekday, time of day) and turns it into a concrete date and time for a given year. The
 * constructor checks the ranges, and fromXml reads the four values from element attributes and
 * passes them through the same checks. getDate does the calendar arithmetic. equals compares the
 * four fields, which is how the time zone class decides whether two zones share the same rules.
 */
package com.brivilio.qwframework.win32;

import com.brivilio.qwframework.DateTime;
import com.brivilio.qwframework.DateTimeKind;
import com.brivilio.qwframework.DayOfWeek;
import com.brivilio.qwframework.TimeSpan;

import org.w3c.dom.Element;

final class QWDaylightTimeChange {

    private static final int NUM_DAYS_IN_WEEK = 7;

    private int month;
    private DayOfWeek dayOfWeek;
    /**
     * Zero-based occurrence of the weekday within the month, 0 to 4; 4 acts as "last", because
     * getDate steps back a week whenever the fifth occurrence would fall in the next month.
     */
    private int dayOfWeekIndex;
    private TimeSpan timeOfDay;

    public QWDaylightTimeChange(int month, DayOfWeek dayOfWeek, int dayOfWeekIndex, TimeSpan timeOfDay) {

        if (month < 1 || month > 12) {
            throw new IllegalArgumentException("month");
        }

        if (dayOfWeekIndex < 0 || dayOfWeekIndex > 4) {
            throw new IllegalArgumentException("dayOfWeekIndex");
        }

        // time of day must lie within a single day
        if (timeOfDay.getTicks() < 0 || timeOfDay.getTicks() >= TimeSpan.TICKS_PER_DAY) {
            throw new IllegalArgumentException("timeOfDay");
        }

        this.month = month;
        this.dayOfWeek = dayOfWeek;
        this.dayOfWeekIndex = dayOfWeekIndex;
        this.timeOfDay = timeOfDay;

    }

    @Override
    public boolean equals(Object obj) {

        boolean result = false;
        if (obj instanceof QWDaylightTimeChange) {

            QWDaylightTimeChange other = (QWDaylightTimeChange)obj;
            if (month == other.month &&
                dayOfWeek == other.dayOfWeek &&
                dayOfWeekIndex == other.dayOfWeekIndex &&
                timeOfDay.equals(other.timeOfDay)) {
                result = true;
            }
        }
        return result;

    }


    /**
     * The result has kind Unspecified and is built from midnight on the 1st: move forward to the
     * first matching weekday, add whole weeks, then add the time of day. For example, if the 1st's
     * weekday ordinal is 2 above the target, the first branch adds 7 - 2 = 5 days; if it is 3
     * below, the second adds 3.
     */
    public DateTime getDate(int year) {

        if (year < 1 || year > DateTime.MAX_VALUE.getYear()) {
            throw new IllegalArgumentException("year");
        }

        DateTime resultDate = new DateTime(year, month, 1, 0, 0, 0, DateTimeKind.Unspecified);
        // The first occurrence always lands on day 1 to 7, so only the weeks added below can leave
        // the month.
        if (resultDate.getDayOfWeek().ordinal() > dayOfWeek.ordinal()) {
            resultDate = resultDate.addDays(NUM_DAYS_IN_WEEK- (resultDate.getDayOfWeek().ordinal() - dayOfWeek.ordinal()));
        }
        else if (resultDate.getDayOfWeek().ordinal() < dayOfWeek.ordinal()) {
            resultDate = resultDate.addDays(dayOfWeek.ordinal() - resultDate.getDayOfWeek().ordinal());
        }

        // A first occurrence on day 6 with index 4 gives day 34, which is past the end of every
        // month, so the loop below brings it back to day 27.
        resultDate = resultDate.addDays(dayOfWeekIndex * NUM_DAYS_IN_WEEK);

        // step back into the requested month if the index ran past its end
        while (resultDate.getMonth() != month) {
            resultDate = resultDate.addDays(-NUM_DAYS_IN_WEEK);
        }

        // timeOfDay is below one day, so adding it keeps the date fixed.
        resultDate = resultDate.add(timeOfDay);

        return resultDate;

    }

    public int getMonth() {
        return month;
    }

    public DayOfWeek getDayOfWeek() {
        return dayOfWeek;
    }

    public int getDayOfWeekIndex() {
        return dayOfWeekIndex;
    }

    public TimeSpan getTimeOfDay() {
        return timeOfDay;
    }

    private static final String ATTR_TIME_DAYLIGHT_MONTH = "TimeZoneDaylightMonth";
    private static final String ATTR_TIME_DAYLIGHT_DAY_OF_WEEK = "TimeZoneDaylightDayOfWeek";
    private static final String ATTR_TIME_DAYLIGHT_DAY_OF_WEEK_INDEX = "TimeZoneDaylightDayOfWeekIndex";
    private static final String ATTR_TIME_DAYLIGHT_TIME_OF_DAY = "TimeZoneDaylightTimeOfDay";

    /**
     * A non-numeric month or index throws NumberFormatException, and a weekday text that does not
     * exactly match an enum constant name throws IllegalArgumentException; parsed values then face
     * the constructor's range checks.
     */
    public static QWDaylightTimeChange fromXml(Element element) {

        int month = Integer.parseInt(element.getAttribute(ATTR_TIME_DAYLIGHT_MONTH));

        DayOfWeek dow = Enum.valueOf(DayOfWeek.class, element.getAttribute(ATTR_TIME_DAYLIGHT_DAY_OF_WEEK));

        int dowIndex = Integer.parseInt(element.getAttribute(ATTR_TIME_DAYLIGHT_DAY_OF_WEEK_INDEX));

        TimeSpan timeOfDay = TimeSpan.parse(element.getAttribute(ATTR_TIME_DAYLIGHT_TIME_OF_DAY));

        return new QWDaylightTimeChange(month, dow, dowIndex, timeOfDay);

    }

}
