/*
 * A schedule interval that recurs on each listed weekday between a start and an end time of day,
 * start included and end excluded. Every query tests the weekday against the weekdays array and
 * the time of day against the two TimeSpan offsets, then builds results by adding an offset to the
 * reference's date. toXml and fromXml store the weekdays as a space-separated list and the times
 * as TimeSpan strings.
 */
package com.brivilio.qwframework.scheduler;

import com.brivilio.qwframework.DateTime;
import com.brivilio.qwframework.DayOfWeek;
import com.brivilio.qwframework.TimeSpan;

import org.w3c.dom.Element;

public final class QWSchedulerDailyInWeekInterval extends QWSchedulerInterval {
    private TimeSpan startTime;

    private TimeSpan endTime;

    private DayOfWeek[] weekdays;

    public QWSchedulerDailyInWeekInterval(TimeSpan startTime, TimeSpan endTime, DayOfWeek[] weekdays) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.weekdays = weekdays;
    }

    /**
     * Linear scan of weekdays, which must not be null.
     */
    private boolean contains(DayOfWeek dayOfWeek) {
        boolean found = false;

        for (DayOfWeek cur : weekdays) {
            if (cur == dayOfWeek) {
                found = true;
                break;
            }
        }

        return found;
    }

    @Override
    public Object clone() {
        // The copy shares the same TimeSpan objects and weekdays array as this instance.
        return new QWSchedulerDailyInWeekInterval(startTime, endTime, weekdays);
    }


    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if (o instanceof QWSchedulerDailyInWeekInterval) {
            QWSchedulerDailyInWeekInterval another = (QWSchedulerDailyInWeekInterval) o;

            // Weekday order is ignored: lengths must match and each of the other's days must
            // appear here, so Mon, Wed equals Wed, Mon.
            if (!(startTime.equals(another.startTime) && endTime.equals(another.endTime)
                    && weekdays.length == another.weekdays.length)) {
                return result;
            }

            for (DayOfWeek cur : another.weekdays) {
                if (!contains(cur)) {
                    return result;
                }
            }

            result = true;
        }

        return result;
    }


    @Override
    public TimeSpan getDuration() {
        return endTime.subtract(startTime);
    }


    @Override
    public DateTime getEndTime(DateTime referenceTime) {
        checkInSchedule(referenceTime);

        // Checked first so the result is that same day's end offset for the window containing
        // referenceTime.
        return referenceTime.getDate().add(endTime);
    }


    @Override
    public DateTime getNextStartTime(DateTime referenceTime) {
        // Today's start is returned only while the reference is before it; once the window has
        // started, the search moves on to the next listed day. Example: Mon and Wed, 09:00 to
        // 17:00, reference Wed 10:00 gives the following Mon at 09:00.
        if (contains(referenceTime.getDayOfWeek())) {
            TimeSpan timeOfDay = referenceTime.getTimeOfDay();

            if (timeOfDay.compareTo(startTime) < 0) {
                return referenceTime.getDate().add(startTime);
            }
        }


        DateTime date = referenceTime.getDate();
        date = date.addDays(1.0);

        // Ends only if weekdays is non-empty, which isValid also requires.
        while (!contains(date.getDayOfWeek())) {
            date = date.addDays(1.0);
        }

        return date.getDate().add(startTime);
    }

    @Override
    public DateTime getStartTime(DateTime referenceTime) {
        checkInSchedule(referenceTime);

        return referenceTime.getDate().add(startTime);
    }


    @Override
    public boolean isInSchedule(DateTime dateTime) {
        boolean ret = false;

        if (contains(dateTime.getDayOfWeek())) {
            TimeSpan timeOfDay = dateTime.getTimeOfDay();

            // Half-open window: for 09:00 to 17:00, 09:00 is in and 17:00 is out.
            if (timeOfDay.compareTo(startTime) >= 0 && timeOfDay.compareTo(endTime) < 0) {
                ret = true;
            } else {
                ret = false;
            }
        }

        return ret;
    }


    @Override
    public boolean isValid() {
        // Start must be strictly before end, so a window cannot cross midnight or be empty.
        return startTime.compareTo(endTime) < 0 && weekdays != null && weekdays.length > 0;
    }


    @Override
    public void toXml(Element e) {
        // Only an element already tagged as a scheduler interval is accepted; QWScheduler.toXml
        // creates such elements before calling here.
        if (!e.getNodeName().equals(XmlConst.TAG_SCHEDULER_INTERVAL))
            throw new IllegalArgumentException("XmlElement should have a tag of " + XmlConst.TAG_SCHEDULER_INTERVAL);

        e.setAttribute(XmlConst.ATTR_SCHEDULER_INTERVAL_TYPE, QWSchedulerIntervalType.DailyInWeek.toString());

        StringBuilder sbWeekDays = new StringBuilder();
        for (int i = 0; i < weekdays.length; i++) {
            sbWeekDays.append(weekdays[i].toString());
            if (i != weekdays.length - 1) {
                sbWeekDays.append(" ");
            }
        }


        // fromXml splits this on single spaces and parses each part with Enum.valueOf, so the text
        // written must be the DayOfWeek constant names.
        e.setAttribute(XmlConst.ATTR_SCHEDULER_WEEK_DAYS, sbWeekDays.toString());

        e.setAttribute(XmlConst.ATTR_SCHEDULER_START_TIME, startTime.toString());
        e.setAttribute(XmlConst.ATTR_SCHEDULER_END_TIME, endTime.toString());
    }


    public static QWSchedulerDailyInWeekInterval fromXml(Element e) {
        String[] weekDays = e.getAttribute(XmlConst.ATTR_SCHEDULER_WEEK_DAYS).split(" ");
        DayOfWeek[] days = new DayOfWeek[weekDays.length];
        int curPos = 0;

        for (String curWeekDay : weekDays) {
            days[curPos++] = Enum.valueOf(DayOfWeek.class, curWeekDay);
        }
        return new QWSchedulerDailyInWeekInterval(TimeSpan.parse(e.getAttribute(XmlConst.ATTR_SCHEDULER_START_TIME)),
                TimeSpan.parse(e.getAttribute(XmlConst.ATTR_SCHEDULER_END_TIME)), days);
    }


    @Override
    public String toString() {
        String ret;

        if (!isValid()) {
            ret = "Invalid";
        } else {
            StringBuilder sbWeekDays = new StringBuilder();
            for (int i = 0; i < weekdays.length; i++) {
                sbWeekDays.append(weekdays[i].toString());
                if (i != weekdays.length - 1) {
                    sbWeekDays.append(", ");
                }
            }


            ret = String.format("Between %s and %s every %s of every week.",
                    startTime.toString(), endTime.toString(), sbWeekDays.toString());
        }

        return ret;

    }
}
