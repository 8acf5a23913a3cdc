/*
 * Represents a time zone with a fixed standard offset and, optionally, a yearly daylight period
 * bounded by two transition rules, and converts times between universal and local. fromXml builds
 * an instance from element attributes and two child elements, and the constructors derive
 * daylightOffset and the standardAlways flag. toLocalTime and toUniversalTime both ask
 * isDaylightSavingTime, which gets the year's transition dates through getDaylightChanges and each
 * rule's getDate, and then apply either the daylight or the standard offset. Names and display
 * strings are stored but play no part in conversion or equality.
 */
package com.brivilio.qwframework.win32;

import com.brivilio.qwframework.DateTime;
import com.brivilio.qwframework.DateTimeKind;
import com.brivilio.qwframework.TimeSpan;
import com.brivilio.qwframework.util.XmlUtility;

import org.w3c.dom.Element;

public final class QWTimeZone {

    private String displayName;

    private TimeSpan standardOffset;
    private String standardName;
    private String standardAbbreviation;

    /**
     * Both are null for a zone without daylight time, and in that case the daylight fields below
     * also stay null.
     */
    private QWDaylightTimeChange daylightTimeChangeStart;
    private QWDaylightTimeChange daylightTimeChangeEnd;
    private TimeSpan daylightDelta;
    /**
     * The sum of standardOffset and daylightDelta; for example, -5h plus 1h gives -4h.
     */
    private TimeSpan daylightOffset;
    private String daylightName;
    private String daylightAbbreviation;

    /**
     * True when there are no daylight rules; every method checks it before reading the daylight
     * fields.
     */
    private boolean standardAlways;


    QWTimeZone(
            String displayName,
            TimeSpan standardOffset,
            String standardName,
            String standardAbbreviation,
            TimeSpan daylightDelta,
            String daylightName,
            String daylightAbbreviation,
            QWDaylightTimeChange daylightTimeChangeStart,
            QWDaylightTimeChange daylightTimeChangeEnd) {

        this.displayName = displayName;
        this.standardOffset = standardOffset;
        this.standardName = standardName;
        this.standardAbbreviation = standardAbbreviation;
        this.daylightTimeChangeStart = daylightTimeChangeStart;
        this.daylightTimeChangeEnd = daylightTimeChangeEnd;

        // Only both rules being null counts as standard-always; if just one is null, the daylight
        // values are still stored.
        if (null == daylightTimeChangeStart && null == daylightTimeChangeEnd)
        {
            standardAlways = true;
        }
        else
        {
            this.standardAlways = false;
            this.daylightDelta = daylightDelta;
            this.daylightOffset = standardOffset.add(daylightDelta);
            this.daylightName = daylightName;
            this.daylightAbbreviation = daylightAbbreviation;

        }

    }

    QWTimeZone(
            String displayName,
            TimeSpan standardOffset,
            String standardName,
            String standardAbbreviation) {

        this.displayName = displayName;
        this.standardOffset = standardOffset;
        this.standardName = standardName;
        this.standardAbbreviation = standardAbbreviation;
        this.standardAlways = true;

    }



    /**
     * Holds the two transition instants of one year, both with kind Unspecified, together with the
     * delta between daylight and standard time.
     */
    private static class DaylightTime {

        DateTime start;
        DateTime end;
        TimeSpan delta;

        public DaylightTime(
                DateTime start,
                DateTime end,
                TimeSpan delta) {

            this.start = start;
            this.end = end;
            this.delta = delta;

        }

        public DateTime getStart() {
            return start;
        }

        public DateTime getEnd() {
            return end;
        }

        public TimeSpan getDelta() {
            return delta;
        }

    }


    /**
     * Returns null for standard-always zones; otherwise each rule's getDate supplies that year's
     * start and end.
     */
    private DaylightTime getDaylightChanges(int year) {

        if (year < 1 || year > DateTime.MAX_VALUE.getYear()) {
            throw new IllegalArgumentException("year");
        }

        return standardAlways ?
                null :
                new DaylightTime(
                        daylightTimeChangeStart.getDate(year),
                        daylightTimeChangeEnd.getDate(year),
                        daylightDelta);

    }


    /**
     * Tests membership in the year's daylight interval. If start precedes end, the interval is
     * [start, end); otherwise it wraps over the year end and covers times at or after start plus
     * times before end. Utc-kind input is compared as standard wall time: the end rule is
     * expressed in daylight wall time, so its standard equivalent is end minus delta, e.g. 02:00
     * with a 1h delta becomes 01:00.
     */
    public boolean isDaylightSavingTime(DateTime time) {

        boolean result = false;
        if (!standardAlways) {

            DaylightTime daylightTimes = getDaylightChanges(time.getYear());
            if (null != daylightTimes) {

                DateTime daylightStart = daylightTimes.getStart();
                DateTime daylightEnd = daylightTimes.getEnd();
                TimeSpan daylightDelta = daylightTimes.getDelta();

                if (time.getKind() == DateTimeKind.Utc) {

                    // adjust daylightEnd by the daylight delta, else the comparisons will be wrong
                    daylightEnd = daylightEnd.subtract(daylightDelta);

                }

                // The hemisphere choice uses the unadjusted start and end.
                if (daylightTimes.getStart().compareTo(daylightTimes.getEnd()) < 0) {

                    // Utc-kind times inside the interval count as daylight outright. Local times
                    // with a positive delta must also reach start + delta, so with start 02:00 and
                    // delta 1h a local 02:30 falls in the skipped hour and is reported as
                    // standard.
                    if (time.compareTo(daylightStart) >= 0 && time.compareTo(daylightEnd) < 0) {

                        if (time.getKind() == DateTimeKind.Utc) {
                            result = true;
                        }
                        else if (daylightDelta.getTicks() > 0) {
                            // if delta is positive, times skipped, ensure time is not in the skipped window
                            if (time.compareTo(daylightStart.add(daylightDelta)) >= 0) {
                                result = true;
                            }
                        }
                        else {
                            result = true;
                        }

                    }
                    // if delta is negative, repeated times, if time is in first hour, check if it should be this period
                    else {

                        // Outside [start, end), a local time still counts as daylight when the
                        // delta is negative and the time lies in [end, end - delta); with delta
                        // -1h and end 02:00, that window is 02:00 up to 03:00.
                        if (time.getKind() != DateTimeKind.Utc && daylightDelta.getTicks() < 0 && time.compareTo(daylightEnd) >= 0 && time.compareTo(daylightEnd.subtract(daylightDelta)) < 0) {
                            result = true;
                        }

                    }

                }
                // otherwise southern hemisphere
                else {

                    // Wrapped period: times from start onward get the same skipped-window check as
                    // above.
                    if (time.compareTo(daylightStart) >= 0) {

                        if (time.getKind() == DateTimeKind.Utc) {
                            result = true;
                        }
                        else if (daylightDelta.getTicks() > 0) {
                            // if delta is positive, times skipped, ensure time is not in the skipped window
                            if (time.compareTo(daylightStart.add(daylightDelta)) >= 0) {
                                result = true;
                            }
                        }
                        else {
                            result = true;
                        }

                    }
                    else if (time.compareTo(daylightEnd) < 0) {

                        // Times before the end belong to the period that began the previous year,
                        // and no kind or delta check applies to them.
                        result = true;

                    }
                    // if delta is negative, repeated times, if time is in first hour, check if it should be this period
                    else {

                        if (time.getKind() != DateTimeKind.Utc && daylightDelta.getTicks() < 0 && time.compareTo(daylightEnd) >= 0 && time.compareTo(daylightEnd.subtract(daylightDelta)) < 0) {
                            result = true;
                        }

                    }

                }

            }

        }

        return result;

    }


    /**
     * Any kind other than Local, including Unspecified, is treated as universal time.
     */
    public DateTime toLocalTime(DateTime time) {

        if (time.getKind() != DateTimeKind.Local) {

            // Ticks are kept and only the kind becomes Local. Daylight time is decided on the
            // standard local time labelled Utc, whose branch of isDaylightSavingTime moves the end
            // back by the delta, so both changes fall on the right universal time. With a daylight
            // offset of -4h, 12:00 becomes 08:00.
            DateTime converted = new DateTime(time.getTicks(), DateTimeKind.Local);
            DateTime standard = new DateTime(time.add(standardOffset).getTicks(), DateTimeKind.Utc);
            if (!standardAlways && isDaylightSavingTime(standard)) {
                return converted.add(daylightOffset);
            }
            else {
                return converted.add(standardOffset);
            }

        }

        return time;

    }





    /**
     * Any kind other than Utc, including Unspecified, is taken as local wall time and relabelled
     * Utc, so the daylight check applies its end shift to wall-clock values. With the end at 02:00
     * and a 1h delta, the end moves to 01:00, so an ambiguous local 01:30 is read as standard. A
     * skipped local 02:30 on the start day, being Utc-kind, is read as daylight.
     */
    public DateTime toUniversalTime(DateTime time) {

        if (time.getKind() != DateTimeKind.Utc) {

            DateTime converted = new DateTime(time.getTicks(), DateTimeKind.Utc);
            if (!standardAlways && isDaylightSavingTime(converted)) {
                // Local time is universal time plus the offset, so subtracting the offset inverts
                // it; for example, 08:00 with a -4h offset gives 12:00.
                return converted.subtract(daylightOffset);
            }
            else {
                return converted.subtract(standardOffset);
            }

        }

        return time;

    }

    /**
     * Compares only offsets, delta and rules, not names. Two standard-always zones are equal
     * whenever their standard offsets match.
     */
    @Override
    public boolean equals(Object obj) {

        boolean ret = false;
        if (obj instanceof QWTimeZone) {

            QWTimeZone tz = (QWTimeZone)obj;
            if (standardOffset.equals(tz.standardOffset) && standardAlways == tz.standardAlways) {
                if (standardAlways) {
                    ret = true;
                }
                else {
                    if (daylightDelta.equals(tz.daylightDelta) &&
                            daylightOffset.equals(tz.daylightOffset) &&
                            daylightTimeChangeStart.equals(tz.daylightTimeChangeStart) &&
                            daylightTimeChangeEnd.equals(tz.daylightTimeChangeEnd)) {
                        ret = true;
                    }
                    else {
                        ret = false;
                    }

                }
            }

        }

        return ret;

    }

    private static final String ATTR_TIME_ZONE_DISPLAY_NAME = "TimeZoneDisplayName";
    private static final String ATTR_TIME_ZONE_NAME ="TimeZoneName";
    private static final String ATTR_TIME_ZONE_ABBR = "TimeZoneAbbr";
    private static final String ATTR_TIME_ZONE_OFFSET = "TimeZoneOffset";
    private static final String ATTR_TIME_ZONE_STANDARD_ALWAYS = "TimeZoneStandardAlways";

    private static final String TAG_TIME_ZONE_DAYLIGHT_START = "TimeZoneDaylightStart";
    private static final String TAG_TIME_ZONE_DAYLIGHT_END = "TimeZoneDaylightEnd";

    private static final String ATTR_TIME_ZONE_DAYLIGHT_NAME = "TimeZoneDaylightName";
    private static final String ATTR_TIME_ZONE_DAYLIGHT_ABBR = "TimeZoneDaylightAbbr";
    private static final String ATTR_TIME_ZONE_DAYLIGHT_DELTA = "TimeZoneDaylightDelta";


    /**
     * Boolean.parseBoolean accepts only "true" in any letter case, so any other value, including
     * an absent attribute, takes the daylight path. That path needs the daylight attributes and
     * both child elements. Parse failures from TimeSpan.parse or the rules propagate to the
     * caller.
     */
    public static QWTimeZone fromXml(Element element) {

        String displayName = element.getAttribute(ATTR_TIME_ZONE_DISPLAY_NAME);
        String name = element.getAttribute(ATTR_TIME_ZONE_NAME);
        String abbr = element.getAttribute(ATTR_TIME_ZONE_ABBR);
        TimeSpan tsOffset = TimeSpan.parse(element.getAttribute(ATTR_TIME_ZONE_OFFSET));

        boolean standardAlways = Boolean.parseBoolean(element.getAttribute(ATTR_TIME_ZONE_STANDARD_ALWAYS));
        QWTimeZone ret;

        if (standardAlways) {

            ret = new QWTimeZone(displayName, tsOffset, name, abbr);

        }
        else {

            String daylightName = element.getAttribute(ATTR_TIME_ZONE_DAYLIGHT_NAME);
            String daylightAbbr = element.getAttribute(ATTR_TIME_ZONE_DAYLIGHT_ABBR);
            TimeSpan tsDaylightDelta = TimeSpan.parse(element.getAttribute(ATTR_TIME_ZONE_DAYLIGHT_DELTA));

            QWDaylightTimeChange daylightStart = QWDaylightTimeChange.fromXml(XmlUtility.getElementByTagName(element, TAG_TIME_ZONE_DAYLIGHT_START));
            QWDaylightTimeChange daylightEnd = QWDaylightTimeChange.fromXml(XmlUtility.getElementByTagName(element, TAG_TIME_ZONE_DAYLIGHT_END));

            ret = new QWTimeZone(
                    displayName,
                    tsOffset,
                    name,
                    abbr,
                    tsDaylightDelta,
                    daylightName,
                    daylightAbbr,
                    daylightStart,
                    daylightEnd);

        }

        return ret;

    }


}
