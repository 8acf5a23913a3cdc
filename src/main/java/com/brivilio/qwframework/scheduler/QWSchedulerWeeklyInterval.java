/*
 * Represents a span that recurs every week, bounded by two WeekdayTime values, each a weekday plus
 * a time of day. Every query branches on the same three shapes. In the first, start and end fall
 * on different weekdays and the span runs from the start weekday forward to the next end weekday.
 * In the second, both fall on the same weekday with an earlier start, giving a span inside that
 * one day. In the third, they share a weekday but the start is later, so the span wraps through
 * the whole week back to that day. The static lastDayOfWeek and nextDayOfWeek helpers turn a
 * reference moment into concrete dates for each shape, and getStartTime and getEndTime run the
 * inherited checkInSchedule on the reference before working out the occurrence that contains it.
 */
package com.brivilio.qwframework.scheduler;

import com.brivilio.qwframework.DateTime;
import com.brivilio.qwframework.DayOfWeek;
import com.brivilio.qwframework.TimeSpan;

import org.w3c.dom.Element;

public final class QWSchedulerWeeklyInterval extends QWSchedulerInterval {
    // Property fields
    private WeekdayTime startTime;
    private WeekdayTime endTime;
    
    
    
    // Private static methods
    private static DateTime lastDayOfWeek(DateTime date, DayOfWeek dow) {
        // Steps back a day at a time from midnight of the given date, returning the date itself if
        // it already matches; from a Wednesday afternoon with Monday it returns Monday midnight
        // two days earlier.
        DateTime day = date.getDate();
        
        while (day.getDayOfWeek() != dow) {
            day = day.addDays(-1);
        }
        
        return day;
    }
    
    private static DateTime nextDayOfWeek(DateTime date, DayOfWeek dow) {
        // Mirrors lastDayOfWeek going forward: a matching date returns its own midnight, so
        // callers that need a strictly later day pass a date already moved ahead.
        DateTime day = date.getDate();
        
        while (day.getDayOfWeek() != dow) {
            day = day.addDays(1);
        }
        
        return day;
    }
    
    
    // Constructor
    public QWSchedulerWeeklyInterval(WeekdayTime startTime, WeekdayTime endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }
    
    
    // Returns the day following the given day of week
    private DayOfWeek nextDayOfWeek(DayOfWeek dayOfWeek) {
        // Sunday wraps to Monday so getDuration can walk round the week; any value other than the
        // seven checked here, null included, throws IllegalArgumentException.
        DayOfWeek next;
        if (dayOfWeek == DayOfWeek.Friday)
            next = DayOfWeek.Saturday;
        else if (dayOfWeek == DayOfWeek.Monday)
            next = DayOfWeek.Tuesday;
        else if (dayOfWeek == DayOfWeek.Saturday)
            next = DayOfWeek.Sunday;
        else if (dayOfWeek == DayOfWeek.Sunday)
            next = DayOfWeek.Monday;
        else if (dayOfWeek == DayOfWeek.Thursday)
            next = DayOfWeek.Friday;
        else if (dayOfWeek == DayOfWeek.Tuesday)
            next = DayOfWeek.Wednesday;
        else if (dayOfWeek == DayOfWeek.Wednesday)
            next = DayOfWeek.Thursday;
        else
            throw new IllegalArgumentException();
        
        return next;
    }
    
    
    // clone method
    public Object clone(){
        // WeekdayTime has no setters, so both copies can share the same two end points.
        return new QWSchedulerWeeklyInterval(startTime, endTime);
    }
    
    
    // Properties
    public TimeSpan getDuration() {
        TimeSpan ret;
        
        ret = TimeSpan.ZERO;

        // Different weekdays: the rest of the start day, plus 24 hours for each whole day strictly
        // between, plus the end time; Monday 09:00 to Wednesday 17:00 gives 15 + 24 + 17 = 56
        // hours.
        if (startTime.getDayOfWeek() != endTime.getDayOfWeek()) {
            ret = ret.add(TimeSpan.fromHours(24).subtract(startTime.getTime()));
            // The loop advances before comparing, so the start day is never counted as a whole day
            // and adjacent weekdays add nothing.
            for (DayOfWeek curDay = startTime.getDayOfWeek(); ; ) {
                curDay = nextDayOfWeek(curDay);
                if (curDay == endTime.getDayOfWeek())
                    break;
                ret = ret.add(TimeSpan.fromHours(24));
            }
            
            ret = ret.add(endTime.getTime());
        } else {
            // Same weekday: an earlier start is a span within one day; otherwise the span wraps
            // the week, so Monday 17:00 to Monday 09:00 gives 168 - 8 = 160 hours, and equal times
            // give seven full days.
            if (startTime.getTime().compareTo(endTime.getTime()) < 0)
                ret = endTime.getTime().subtract(startTime.getTime());
            else
                ret = TimeSpan.fromDays(7).subtract(startTime.getTime().subtract(endTime.getTime()));
        }
        
        return ret;
    }
    
    public DateTime getEndTime(DateTime referenceTime) {
        checkInSchedule(referenceTime);
        
        DateTime time;
        
        // Different weekdays: the end falls on the first end weekday on or after the reference
        // date, e.g. Friday 17:00 for a Wednesday reference in a Monday 09:00 to Friday 17:00
        // span.
        if (startTime.getDayOfWeek() != endTime.getDayOfWeek()) {
            DateTime endDate = nextDayOfWeek(referenceTime.getDate(),
                                             endTime.getDayOfWeek());
            time = endDate.add(endTime.getTime());
        } else {
            if (startTime.getTime().compareTo(endTime.getTime()) < 0) {
                DateTime referenceDate = referenceTime.getDate();
                
                // Single-day span: the end is on the reference's own date.
                time = referenceDate.add(endTime.getTime());
            } else {
                // Wrapping span, reference on some other weekday: the end is the next occurrence
                // of the shared weekday.
                if (referenceTime.getDayOfWeek() != endTime.getDayOfWeek()) {
                    DateTime endDate = nextDayOfWeek(referenceTime.getDate(), endTime.getDayOfWeek());
                    time = endDate.add(endTime.getTime());
                } else {
                    // On the shared weekday itself, a time before the end belongs to the span that
                    // closes today.
                    if (referenceTime.getTimeOfDay().compareTo(endTime.getTime()) < 0) {
                        DateTime referenceDate = referenceTime.getDate();
                        time = referenceDate.add(endTime.getTime());
                    } else {
                        assert referenceTime.getTimeOfDay().compareTo(startTime.getTime()) >= 0;
                        // Otherwise the span opened today; starting the search two days ahead
                        // skips today, so Monday 18:00 in a Monday 17:00 to Monday 09:00 span ends
                        // the following Monday at 09:00.
                        DateTime endDate = nextDayOfWeek(referenceTime.getDate().addDays(2), endTime.getDayOfWeek());
                        time = endDate.add(endTime.getTime());
                    }
                }
            }
        }

        return time;
    }
    
    public DateTime getNextStartTime(DateTime referenceTime) {
        DateTime time;
        
        // Different weekdays: take the start on the latest start weekday on or before the
        // reference, and once the reference has reached it, move to the first start weekday after
        // that occurrence's end day; for Monday 09:00 to Friday 17:00, Wednesday 12:00 gives next
        // Monday 09:00 and Monday 08:00 gives that same Monday 09:00.
        if (startTime.getDayOfWeek() != endTime.getDayOfWeek()) {
            DateTime referenceDate = referenceTime.getDate();
            DateTime startDate = lastDayOfWeek(referenceDate, startTime.getDayOfWeek());
            DateTime endDate = nextDayOfWeek(startDate, endTime.getDayOfWeek());
            time = startDate.add(startTime.getTime());
            if (referenceTime.compareTo(time) >= 0) {
                DateTime nextStartDate = nextDayOfWeek(endDate,
                                                startTime.getDayOfWeek());
                time = nextStartDate.add(startTime.getTime());
            }
        } else {
            if (startTime.getTime().compareTo(endTime.getTime()) < 0) {
                // Same weekday with an earlier start: from any other weekday the next start is on
                // the next such day.
                if (referenceTime.getDayOfWeek() != startTime.getDayOfWeek()) {
                    DateTime startDate = nextDayOfWeek(referenceTime.getDate(),
                                                       startTime.getDayOfWeek());
                    time = startDate.add(startTime.getTime());
                } else {
                    DateTime referenceDate = referenceTime.getDate();
                    time = referenceDate.add(startTime.getTime());
                    // A reference at or after today's start means that start is already past, so
                    // the search begins tomorrow and lands a week later.
                    if (referenceTime.compareTo(time) >= 0) {
                        DateTime startDate = nextDayOfWeek(referenceTime.getDate().addDays(1), startTime.getDayOfWeek());
                        time = startDate.add(startTime.getTime());
                    }
                }
            } else if (startTime.getTime().compareTo(endTime.getTime()) > 0) {
                // The wrapping shape follows the same rules, since its start also occurs once a
                // week on the shared weekday.
                if (referenceTime.getDayOfWeek() != startTime.getDayOfWeek()) {
                    DateTime startDate = nextDayOfWeek(referenceTime.getDate(), startTime.getDayOfWeek());
                    time = startDate.add(startTime.getTime());
                } else {
                    DateTime referenceDate = referenceTime.getDate();
                    time = referenceDate.add(startTime.getTime());
                    if (referenceTime.compareTo(time) >= 0) {
                        DateTime startDate = nextDayOfWeek(referenceTime.getDate().addDays(1), startTime.getDayOfWeek());
                        time = startDate.add(startTime.getTime());
                    }
                }
            } else {
                // Equal start and end, which isValid rejects: the first matching day, today
                // included, with no comparison against the reference's time.
                DateTime startDate = nextDayOfWeek(referenceTime.getDate(), startTime.getDayOfWeek());
                time = startDate.add(startTime.getTime());
            }
        }
        
        return time;
    }
    
    public DateTime getStartTime(DateTime referenceTime) {
        checkInSchedule(referenceTime);
        
        DateTime time;

        if (startTime.getDayOfWeek() != endTime.getDayOfWeek()) {
            DateTime startDate = lastDayOfWeek(referenceTime.getDate(),
                                               startTime.getDayOfWeek());
            time = startDate.add(startTime.getTime());
        } else {
            if (startTime.getTime().compareTo(endTime.getTime()) < 0) {
                DateTime referenceDate = referenceTime.getDate();
                
                time = referenceDate.add(startTime.getTime());
            } else {
                if (referenceTime.getDayOfWeek() != startTime.getDayOfWeek()) {
                    DateTime startDate = lastDayOfWeek(referenceTime.getDate(),
                                                       startTime.getDayOfWeek());
                    time = startDate.add(startTime.getTime());
                } else {
                    if (referenceTime.getTimeOfDay().compareTo(endTime.getTime()) < 0) {
                        DateTime referenceDate = referenceTime.getDate();
                        DateTime startDate = lastDayOfWeek(referenceDate.addDays(-2), startTime.getDayOfWeek());
                        time = startDate.add(startTime.getTime());
                    } else {
                        assert referenceTime.getTimeOfDay().compareTo(startTime.getTime()) >= 0;
                        DateTime referenceDate = referenceTime.getDate();
                        time = referenceDate.add(startTime.getTime());
                    }
                }
            }
        }
        
        return time;
    }
    
    
    // Methods
    public boolean isInSchedule(DateTime dateTime) {
        boolean ret;
        
        // Different weekdays: builds the occurrence anchored at the latest start weekday on or
        // before the date and tests it half-open; a Saturday falls after that week's Friday end in
        // a Monday-to-Friday span and is outside.
        if (startTime.getDayOfWeek() != endTime.getDayOfWeek()) {
            DateTime referenceDate = dateTime.getDate();
            DateTime startDate = lastDayOfWeek(referenceDate,
                                               startTime.getDayOfWeek());
            DateTime endDate = nextDayOfWeek(startDate, endTime.getDayOfWeek());
            DateTime t1 = startDate.add(startTime.getTime());
            DateTime t2 = endDate.add(endTime.getTime());
            ret = !(dateTime.compareTo(t1) < 0 || dateTime.compareTo(t2) >= 0);
        } else {
            if (startTime.getTime().compareTo(endTime.getTime()) < 0) {
                // Single-day span: only its own weekday can match, then by the half-open range.
                if (dateTime.getDayOfWeek() != startTime.getDayOfWeek()) {
                    ret = false;
                } else {
                    DateTime referenceDate = dateTime.getDate();
                    DateTime t1 = referenceDate.add(startTime.getTime());
                    DateTime t2 = referenceDate.add(endTime.getTime());
                    ret = !(dateTime.compareTo(t1) < 0 || dateTime.compareTo(t2) >= 0);
                }
            } else if (startTime.getTime().compareTo(endTime.getTime()) > 0) {
                // The interval wraps around the week, so every other day lies inside it
                if (dateTime.getDayOfWeek() != startTime.getDayOfWeek()) {
                    ret = true;
                } else {
                    DateTime referenceDate = dateTime.getDate();
                    DateTime t1 = referenceDate.add(startTime.getTime());
                    DateTime t2 = referenceDate.add(endTime.getTime());
                    // On the shared weekday, only the gap from the end time up to the start time
                    // is outside, e.g. 12:00 in a Monday 17:00 to Monday 09:00 span.
                    ret = (dateTime.compareTo(t1) >= 0 || dateTime.compareTo(t2) < 0);
                }
            } else {
                // Equal start and end on one weekday form no span, so nothing is inside.
                ret = false;
            }
        }
        
        return ret;
    }
    
    public boolean isValid() {
        // Only identical end points are rejected; any other pair, such as Friday 17:00 to Monday
        // 09:00, describes a span that wraps as needed.
        return !startTime.equals(endTime);
    }
    
    
    // Xml support
    public void toXml(Element e) {
        if (!e.getNodeName().equals(XmlConst.TAG_SCHEDULER_INTERVAL)) {
            throw new IllegalArgumentException("XmlElement should have a tag of " + 
                                               XmlConst.TAG_SCHEDULER_INTERVAL);
        }
        
        e.setAttribute(XmlConst.ATTR_SCHEDULER_INTERVAL_TYPE,
                       QWSchedulerIntervalType.Weekly.toString());
        // Both ends are written with WeekdayTime.toString and read back by fromXml through
        // WeekdayTime.parse, so the two text forms must stay in step.
        e.setAttribute(XmlConst.ATTR_SCHEDULER_START_TIME,
                       startTime.toString());
        e.setAttribute(XmlConst.ATTR_SCHEDULER_END_TIME,
                       endTime.toString());
    }
    
    /**
     * Unlike toXml, this does not check the element's tag.
     */
    public static QWSchedulerWeeklyInterval fromXml(Element e) {
        return new QWSchedulerWeeklyInterval(WeekdayTime.parse(
                                 e.getAttribute(XmlConst.ATTR_SCHEDULER_START_TIME)),
                               WeekdayTime.parse(
                                 e.getAttribute(XmlConst.ATTR_SCHEDULER_END_TIME)));
    }
    
    
    // Property getters
    public WeekdayTime getStartTime() {
        return startTime;
    }

    public WeekdayTime getEndTime() {
        return endTime;
    }
    
    
    // toString method
    public String toString() {
        String ret;
        if (!isValid()) {
            ret = "Invalid";
        } else {
            ret = String.format("Between %s and %s of every week.", 
                                    startTime.toString(), endTime.toString());
        }
        
        return ret;
    }
    
    
    // equals method
    public boolean equals(Object obj) {
        boolean ret;
        
        if (obj instanceof QWSchedulerWeeklyInterval) {
            QWSchedulerWeeklyInterval another = (QWSchedulerWeeklyInterval)obj;
            ret = startTime.equals(another.startTime) && endTime.equals(another.endTime);
        } else {
            ret = false;
        }
        
        return ret;
    }
    
    public int hashCode() {
        // A constant value is consistent with equals for every pair of equal intervals, though all
        // instances hash alike.
        return 1;
    }
    
    
}
