/*
 * Checks daylight-saving rules. A QWDaylightTimeChange names a month, weekday, week index and time
 * of day, and getDate turns it into a date for a year. A QWTimeZone read from XML holds a base
 * offset, a daylight delta and start and end rules, and converts between Utc and Local. The
 * fixture has an offset of −5 hours and a delta of 1 hour. Daylight time begins in month 3 at
 * index 1 (a Sunday, 02:00) and ends in month 11 at index 0 (a Sunday, 02:00).
 */
package com.brivilio.qwframework.win32;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivilio.qwframework.DateTime;
import com.brivilio.qwframework.DateTimeKind;
import com.brivilio.qwframework.DayOfWeek;
import com.brivilio.qwframework.TimeSpan;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

public class QWTimeZoneTest {

    static final String EASTERN = "<TimeZone TimeZoneDisplayName=\"Eastern\" TimeZoneName=\"Eastern Standard Time\""
            + " TimeZoneAbbr=\"EST\" TimeZoneOffset=\"-05:00:00\" TimeZoneStandardAlways=\"false\""
            + " TimeZoneDaylightName=\"Eastern Daylight Time\" TimeZoneDaylightAbbr=\"EDT\" TimeZoneDaylightDelta=\"01:00:00\">"
            + "<TimeZoneDaylightStart TimeZoneDaylightMonth=\"3\" TimeZoneDaylightDayOfWeek=\"Sunday\""
            + " TimeZoneDaylightDayOfWeekIndex=\"1\" TimeZoneDaylightTimeOfDay=\"02:00:00\"/>"
            + "<TimeZoneDaylightEnd TimeZoneDaylightMonth=\"11\" TimeZoneDaylightDayOfWeek=\"Sunday\""
            + " TimeZoneDaylightDayOfWeekIndex=\"0\" TimeZoneDaylightTimeOfDay=\"02:00:00\"/>"
            + "</TimeZone>";

    static DateTime t(int month, int day, int hour, int minute, DateTimeKind kind) {
        return new DateTime(2024, month, day, hour, minute, 0, kind);
    }

    static QWTimeZone eastern() throws Exception {
        return QWTimeZone.fromXml(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(EASTERN.getBytes(StandardCharsets.UTF_8))).getDocumentElement());
    }

    @Test
    public void changeDatesOfAYear() {
        QWDaylightTimeChange second = new QWDaylightTimeChange(3, DayOfWeek.Sunday, 1, TimeSpan.parse("02:00:00"));
        // The index counts from 0: the March Sundays fall on days 3, 10, 17, 24 and 31, so index 1
        // gives day 10.
        assertEquals(t(3, 10, 2, 0, DateTimeKind.Unspecified), second.getDate(2024));
        QWDaylightTimeChange last = new QWDaylightTimeChange(10, DayOfWeek.Sunday, 4, TimeSpan.ZERO);
        // October has Sundays on days 6, 13, 20 and 27, so index 4, with no fifth Sunday, gives
        // the last one, day 27.
        assertEquals(t(10, 27, 0, 0, DateTimeKind.Unspecified), last.getDate(2024));
        QWDaylightTimeChange fifth = new QWDaylightTimeChange(3, DayOfWeek.Sunday, 4, TimeSpan.ZERO);
        // In a month with five Sundays, index 4 gives the fifth, day 31.
        assertEquals(t(3, 31, 0, 0, DateTimeKind.Unspecified), fifth.getDate(2024));
    }

    @Test
    public void easternDaylightTimeAndConversions() throws Exception {
        QWTimeZone tz = eastern();
        assertFalse(tz.isDaylightSavingTime(t(3, 10, 1, 30, DateTimeKind.Local)));
        // Local 02:30 on the change day, an hour the clock jumps over, is still reported as
        // standard time.
        assertFalse(tz.isDaylightSavingTime(t(3, 10, 2, 30, DateTimeKind.Local)));
        assertTrue(tz.isDaylightSavingTime(t(7, 1, 12, 0, DateTimeKind.Local)));
        // In July daylight time applies, so the offset is −4 and 12:00 Utc is 08:00 Local; in
        // January the −5 offset gives 07:00. Results carry the Local kind.
        assertEquals(t(7, 1, 8, 0, DateTimeKind.Local), tz.toLocalTime(t(7, 1, 12, 0, DateTimeKind.Utc)));
        assertEquals(t(1, 15, 7, 0, DateTimeKind.Local), tz.toLocalTime(t(1, 15, 12, 0, DateTimeKind.Utc)));
        assertEquals(t(7, 1, 12, 0, DateTimeKind.Utc), tz.toUniversalTime(t(7, 1, 8, 0, DateTimeKind.Local)));
        assertEquals(t(1, 15, 12, 0, DateTimeKind.Utc), tz.toUniversalTime(t(1, 15, 7, 0, DateTimeKind.Local)));
        assertEquals(DateTimeKind.Local, tz.toLocalTime(t(7, 1, 12, 0, DateTimeKind.Utc)).getKind());
    }

    @Test
    public void toLocalTimeDecidesDaylightOnTheUniversalTime() throws Exception {
        QWTimeZone tz = eastern();
        // The spring change happens at 02:00 local standard time, which is 07:00 Utc. At 03:00 Utc
        // the offset is still −5, giving 22:00 the evening before.
        assertEquals(new DateTime(2024, 3, 9, 22, 0, 0, DateTimeKind.Local), tz.toLocalTime(t(3, 10, 3, 0, DateTimeKind.Utc)));
        // From 07:00 Utc the offset is −4, so the clock reads 03:00.
        assertEquals(t(3, 10, 3, 0, DateTimeKind.Local), tz.toLocalTime(t(3, 10, 7, 0, DateTimeKind.Utc)));
        // The autumn change at 02:00 daylight time is 06:00 Utc. At 05:30 Utc the offset is −4,
        // and at 06:30 it is −5, so both give local 01:30. Only the Utc instant tells the two
        // readings apart.
        assertEquals(t(11, 3, 1, 30, DateTimeKind.Local), tz.toLocalTime(t(11, 3, 5, 30, DateTimeKind.Utc)));
        assertEquals(t(11, 3, 1, 30, DateTimeKind.Local), tz.toLocalTime(t(11, 3, 6, 30, DateTimeKind.Utc)));
    }
}
