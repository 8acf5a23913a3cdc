/*
 * Checks QWScheduler read from XML. A schedule is the union of its SchedulerIntervals minus its
 * SchedulerExceptions, and is queried with isInSchedule, getNextStartTime and getEndTime at given
 * moments. The fixture has a DailyInWeek interval on Monday and Tuesday from 09:00 to 17:00 and a
 * Weekly interval from Friday 22:00 to Monday 06:00. It also has one Precise exception from 12:00
 * to 13:00 on day 2, a Tuesday. Single interval classes are then checked directly.
 */
package com.brivilio.qwframework.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivilio.qwframework.DateTime;
import com.brivilio.qwframework.DateTimeKind;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class QWSchedulerTest {

    static final String XML = "<QWScheduler><SchedulerIntervals>"
            + "<QWSchedulerInterval SchedulerIntervalType=\"DailyInWeek\" SchedulerWeekDays=\"Monday Tuesday\""
            + " SchedulerStartTime=\"09:00:00\" SchedulerEndTime=\"17:00:00\"/>"
            + "<QWSchedulerInterval SchedulerIntervalType=\"Weekly\" SchedulerStartTime=\"Friday 22:00:00\""
            + " SchedulerEndTime=\"Monday 06:00:00\"/>"
            + "</SchedulerIntervals><SchedulerExceptions>"
            + "<QWSchedulerInterval SchedulerIntervalType=\"Precise\" SchedulerStartTime=\"20240702-12:00:00\""
            + " SchedulerEndTime=\"20240702-13:00:00\"/>"
            + "</SchedulerExceptions></QWScheduler>";

    /**
     * All test moments fall in one month, with day, hour and minute given and kind Unspecified.
     */
    static DateTime at(int day, int hour, int minute) {
        return new DateTime(2024, 7, day, hour, minute, 0, DateTimeKind.Unspecified);
    }

    static Element parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    @Test
    public void scheduleFromXmlMergesIntervalsAndCutsExceptions() throws Exception {
        QWScheduler s = QWScheduler.fromXml(parse(XML));
        // 2024-07-01 is a Monday.
        assertFalse(s.isInSchedule(at(1, 8, 0)));
        // Monday 05:00 is inside because the weekly interval wraps from Friday night round to
        // Monday 06:00.
        assertTrue(s.isInSchedule(at(1, 5, 0)));
        assertEquals(at(1, 9, 0), s.getNextStartTime(at(1, 8, 0)));
        // On Tuesday the exception cuts the 09:00 to 17:00 block, so a run found at 10:00 ends at
        // 12:00.
        assertEquals(at(2, 12, 0), s.getEndTime(at(2, 10, 0)));
        assertFalse(s.isInSchedule(at(2, 12, 30)));
        assertEquals(at(2, 13, 0), s.getNextStartTime(at(2, 12, 30)));
        // From Wednesday 10:00, no daily block is left in the week, so the next start is Friday
        // 22:00 on day 5.
        assertEquals(at(5, 22, 0), s.getNextStartTime(at(3, 10, 0)));
        assertEquals(at(8, 6, 0), s.getEndTime(at(5, 23, 0)));
        // Sunday 12:00 on day 7 already lies in the weekly interval, so the query moment itself is
        // returned.
        assertEquals(at(7, 12, 0), s.getNextStartTime(at(7, 12, 0)));

        Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element e = d.createElement("QWScheduler");
        d.appendChild(e);
        // toXml writes into an empty element, and fromXml must read back an equal scheduler.
        s.toXml(e);
        QWScheduler back = QWScheduler.fromXml(e);
        assertTrue(s.equals(back));
        assertTrue(s.clone().equals(s));
        assertFalse(s.equals(new QWScheduler()));
    }

    @Test
    public void aLaterExceptionCoveringTheNextStartPushesItBack() throws Exception {
        QWScheduler s = QWScheduler.fromXml(parse("<QWScheduler><SchedulerIntervals>"
                + "<QWSchedulerInterval SchedulerIntervalType=\"DailyInWeek\" SchedulerWeekDays=\"Monday\""
                + " SchedulerStartTime=\"09:00:00\" SchedulerEndTime=\"17:00:00\"/>"
                + "</SchedulerIntervals><SchedulerExceptions>"
                + "<QWSchedulerInterval SchedulerIntervalType=\"Precise\" SchedulerStartTime=\"20240701-07:00:00\""
                + " SchedulerEndTime=\"20240701-08:00:00\"/>"
                + "<QWSchedulerInterval SchedulerIntervalType=\"Precise\" SchedulerStartTime=\"20240701-08:30:00\""
                + " SchedulerEndTime=\"20240701-10:00:00\"/>"
                + "</SchedulerExceptions></QWScheduler>"));
        // Exceptions cover 07:00 to 08:00 and 08:30 to 10:00. From 07:30 the Monday block would
        // start at 09:00, but the second exception covers that, so the answer is 10:00.
        assertEquals(at(1, 10, 0), s.getNextStartTime(at(1, 7, 30)));
    }

    @Test
    public void intervalsRefuseTimesOutsideThemAndReportValidity() throws Exception {
        // The first interval of the fixture is read by its own class, so the Monday/Tuesday rule
        // applies alone.
        QWSchedulerInterval daily = QWSchedulerDailyInWeekInterval.fromXml((Element) parse(XML).getElementsByTagName("QWSchedulerInterval").item(0));
        try {
            // Day 3 is a Wednesday, outside the interval, so getEndTime throws.
            daily.getEndTime(at(3, 10, 0));
            org.junit.Assert.fail("Wednesday is outside the interval");
        } catch (IllegalArgumentException expected) {
        }
        assertTrue(daily.isValid());
        // The end falls before the start in the week, so the interval wraps: Monday 10:00 to the
        // next Monday 08:00 is 7 × 24 − 2 = 166 hours.
        QWSchedulerWeeklyInterval wrap = new QWSchedulerWeeklyInterval(WeekdayTime.parse("Monday 10:00:00"),
                WeekdayTime.parse("Monday 08:00:00"));
        assertEquals(166, wrap.getDuration().getTicks() / 36000000000L);
        assertTrue(wrap.isInSchedule(at(3, 10, 0)));
        // Monday 09:00 falls in the two-hour gap before the start.
        assertFalse(wrap.isInSchedule(at(1, 9, 0)));
        // Asked at the exact start moment, the interval gives the start a week later, not the
        // moment itself.
        assertEquals(at(8, 10, 0), wrap.getNextStartTime(at(1, 10, 0)));
        // A precise interval whose start equals its end is not valid.
        assertFalse(new QWSchedulerPreciseInterval(at(2, 12, 0), at(2, 12, 0)).isValid());
    }
}
