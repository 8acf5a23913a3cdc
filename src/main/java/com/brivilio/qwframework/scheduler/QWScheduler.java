/*
 * Holds two lists of QWSchedulerInterval, covering intervals and exceptions, and answers schedule
 * queries: a time is in schedule when some interval covers it and no exception does.
 * getNextStartTime and getEndTime first merge each list into a contiguous span with
 * getOverlappedInterval, then compare the interval span with the exception span to find where
 * coverage begins or stops, with DateTime.MAX_VALUE and MIN_VALUE marking no span. The lists are
 * filled only by fromXml and clone, and toXml writes them in the same element layout that fromXml
 * reads.
 */
package com.brivilio.qwframework.scheduler;

import com.brivilio.qwframework.DateTime;
import com.brivilio.qwframework.util.XmlUtility;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Scheduler checks whether given DateTime is in schedule, and provides the next start time.
 */
public final class QWScheduler {
    /**
     * Periods that put a time in schedule; list order only matters for ties between equal start
     * times.
     */
    private ArrayList<QWSchedulerInterval> intervals = new ArrayList<>();

    /**
     * Periods subtracted from the intervals; a time inside any of them is out of schedule.
     */
    private ArrayList<QWSchedulerInterval> exceptions = new ArrayList<>();

    /**
     * Constructs a QWScheduler.
     */
    public QWScheduler() {
    }


    private boolean containsInterval(QWSchedulerInterval interval) {
        boolean found = false;
        for (QWSchedulerInterval cur : intervals) {
            if (cur.equals(interval)) {
                found = true;
                break;
            }
        }

        return found;
    }

    private boolean containsException(QWSchedulerInterval interval) {
        boolean found = false;

        for (QWSchedulerInterval cur : exceptions) {
            if (cur.equals(interval)) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Tells whether both interval sets are empty.
     */
    public boolean isEmpty() {
        return intervals.size() == 0 && exceptions.size() == 0;
    }


    /**
     * Two schedulers are the same if each of the other's intervals and exceptions
     * is contained in this scheduler's.
     */
    public boolean equals(QWScheduler another) {
        // Sizes must match; then each member of the other must equal some member here by the
        // interval's own equals, ignoring order.
        if (another == null || intervals.size() != another.intervals.size() ||
                exceptions.size() != another.exceptions.size()) {
            return false;
        }

        // Intervals
        for (QWSchedulerInterval cur : another.intervals) {
            if (!containsInterval(cur)) {
                return false;
            }
        }

        // Exceptions
        for (QWSchedulerInterval cur : another.exceptions) {
            if (!containsException(cur)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean equals(Object o) {
        // Anything not a QWScheduler, including null, is unequal; otherwise the typed overload
        // decides.
        if (!(o instanceof QWScheduler)) {
            return false;
        }
        return equals((QWScheduler) o);
    }

    /**
     * True as soon as any interval contains referenceTime; an empty list gives false.
     */
    private static boolean isInIntervals(DateTime referenceTime, ArrayList<QWSchedulerInterval> intervals) {
        boolean ret = false;
        for (QWSchedulerInterval curInterval : intervals) {
            if (curInterval.isInSchedule(referenceTime)) {
                ret = true;
                break;
            }
        }

        return ret;
    }


    /**
     * Start and end of a span; a start of MAX_VALUE with end MIN_VALUE means no span was found.
     */
    private static class GetIntervalResult {
        DateTime startTime;
        DateTime endTime;

        GetIntervalResult(DateTime startTime, DateTime endTime) {
            this.startTime = startTime;
            this.endTime = endTime;
        }
    }

    /**
     * Get the interval valid of given time, prerequisites: time is in interval.
     */
    private static GetIntervalResult getInScheduleInterval(DateTime referenceTime, ArrayList<QWSchedulerInterval> intervals) {
        // Over all intervals containing referenceTime, returns the earliest start and latest end;
        // e.g. 09:00–17:00 and 10:00–18:00 at 11:00 give 09:00 to 18:00. Without a containing
        // interval the MAX/MIN starting values come back unchanged.
        assert (isInIntervals(referenceTime, intervals));

        DateTime startTime = DateTime.MAX_VALUE;
        DateTime endTime = DateTime.MIN_VALUE;

        for (QWSchedulerInterval curInterval : intervals) {
            if (curInterval.isInSchedule(referenceTime)) {
                DateTime curStart = curInterval.getStartTime(referenceTime);
                DateTime curEnd = curInterval.getEndTime(referenceTime);

                if (curStart.compareTo(startTime) < 0) {
                    startTime = curStart;
                }

                if (curEnd.compareTo(endTime) > 0) {
                    endTime = curEnd;
                }
            }
        }

        return new GetIntervalResult(startTime, endTime);
    }


    private static GetIntervalResult getOverlappedInterval(DateTime referenceTime, ArrayList<QWSchedulerInterval> intervals) {
        // Works on a copy because merged intervals are removed from it below, leaving the caller's
        // list untouched.
        ArrayList<QWSchedulerInterval> list = new ArrayList<>(intervals.size());
        for (QWSchedulerInterval cur : intervals) {
            list.add(cur);
        }

        DateTime startTime = DateTime.MAX_VALUE;
        QWSchedulerInterval curInterval = null;
        // Picks the interval whose current start, or next start if not yet in it, is earliest;
        // ties keep the first in list order.
        for (QWSchedulerInterval cur : list) {
            DateTime curStart;
            if (cur.isInSchedule(referenceTime)) {
                curStart = cur.getStartTime(referenceTime);
            } else {
                curStart = cur.getNextStartTime(referenceTime);
            }
            if (curStart.compareTo(startTime) < 0) {
                startTime = curStart;
                curInterval = cur;
            }
        }

        DateTime endTime;
        if (startTime.equals(DateTime.MAX_VALUE)) {
            endTime = DateTime.MIN_VALUE;
        } else {
            // Starts from the chosen interval's end, then extends it by any other interval in
            // schedule at the current end that ends later. Example: 09:00–12:00 and 12:00–15:00
            // with reference 08:00 give start 09:00, end 12:00, then 15:00.
            endTime = curInterval.getEndTime(startTime);
            list.remove(curInterval);

            boolean finished = false;
            while (!finished) {
                finished = true;

                for (QWSchedulerInterval cur : list) {
                    if (cur.isInSchedule(endTime)) {
                        DateTime curEnd = cur.getEndTime(endTime);

                        if (curEnd.compareTo(endTime) > 0) {
                            finished = false;
                            endTime = curEnd;
                            // Breaking right after remove restarts the scan and avoids a
                            // ConcurrentModificationException from the for-each; each pass removes
                            // one interval, so the loop ends.
                            list.remove(cur);
                            break;
                        }
                    }
                }
            }
        }

        return new GetIntervalResult(startTime, endTime);
    }

    /**
     * Ranges overlap unless one starts strictly after the other ends, so touching ends count and
     * equal starts always overlap; e.g. 10–12 and 12–14 overlap.
     */
    private static boolean overlapIntervals(DateTime start1, DateTime end1, DateTime start2, DateTime end2) {
        boolean overlap = true;

        if (start1.compareTo(start2) > 0) {
            if (start1.compareTo(end2) > 0) {
                overlap = false;
            }
        } else if (start1.compareTo(start2) < 0) {
            if (end1.compareTo(start2) < 0) {
                overlap = false;
            }
        }

        return overlap;
    }

    /**
     * Gets a boolean value indicating whether the given {@code dateTime} is in schedule.
     */
    public boolean isInSchedule(DateTime dateTime) {
        // Exceptions win: a time inside both an interval and an exception is out of schedule.
        return isInIntervals(dateTime, intervals) && !isInIntervals(dateTime, exceptions);
    }

    /**
     * Gets the next possible start time since {@code referenceTime}, if it is already in schedule, then returns itself.
     * @param referenceTime The time reference.
     */
    public DateTime getNextStartTime(DateTime referenceTime) {
        // Loops by moving referenceTime to the end of an exception that blocks the candidate start
        // and trying again; it stops with a start time, or MAX_VALUE when no interval starts
        // again.
        DateTime ret = DateTime.MAX_VALUE;

        while (true) {
            GetIntervalResult interval = getOverlappedInterval(referenceTime, intervals);
            // With no exceptions this span is MAX_VALUE to MIN_VALUE, so the interval-first branch
            // below returns the later of referenceTime and the interval start.
            GetIntervalResult exception = getOverlappedInterval(referenceTime, exceptions);

            if (interval.startTime.equals(DateTime.MAX_VALUE)) {
                ret = DateTime.MAX_VALUE;
                break;
            }

            if (interval.startTime.compareTo(exception.startTime) >= 0) {
                // The exception ends before the interval span begins, so it does not affect the
                // span, but a later exception may still cover the span's start; retry from where
                // this one ends.
                if (exception.endTime.compareTo(interval.startTime) < 0) {
                    referenceTime = exception.endTime;
                    continue;
                } else {
                    // The exception covers the rest of the span, so nothing in it is usable;
                    // resume after the exception.
                    if (exception.endTime.compareTo(interval.endTime) >= 0) {
                        referenceTime = exception.endTime;
                        continue;
                    }

                    // The exception ends inside the span, so coverage resumes at its end, or at
                    // referenceTime if that is later.
                    if (referenceTime.compareTo(exception.endTime) > 0) {
                        ret = referenceTime;
                    } else {
                        ret = exception.endTime;
                    }

                    break;
                }
            } else {
                // The span ends before the exception begins, so the exception does not cut its
                // start.
                if (interval.endTime.compareTo(exception.startTime) < 0) {
                    if (referenceTime.compareTo(interval.startTime) > 0) {
                        ret = referenceTime;
                    } else {
                        ret = interval.startTime;
                    }

                    break;
                } else {
                    if (interval.endTime.compareTo(exception.endTime) <= 0) {
                        // referenceTime is already inside an exception that runs past the span's
                        // end: skip to the exception's end.
                        if (referenceTime.compareTo(exception.startTime) >= 0) {
                            referenceTime = exception.endTime;
                            continue;
                        }

                        if (referenceTime.compareTo(interval.startTime) > 0) {
                            ret = referenceTime;
                        } else {
                            ret = interval.startTime;
                        }

                        break;
                    } else {
                        // Exception lies inside the span. Example: interval 09:00–17:00, exception
                        // 12:00–13:00; reference 08:00 gives 09:00, while reference 12:30 moves to
                        // and returns 13:00.
                        if (referenceTime.compareTo(exception.startTime) < 0) {
                            if (referenceTime.compareTo(interval.startTime) > 0) {
                                ret = referenceTime;
                            } else {
                                ret = interval.startTime;
                            }

                            break;
                        } else {
                            // The span continues past the exception's end, so that end is returned
                            // directly without another loop.
                            assert (referenceTime.compareTo(exception.endTime) < 0);
                            referenceTime = exception.endTime;
                            ret = referenceTime;
                            break;
                        }
                    }
                }
            }

        }

        return ret;
    }


    /**
     * Gets the end time of the interval containing the given DateTime, must be invoked when
     * the given time is in schedule.
     * @param referenceTime The time reference
     * @return The end time of the interval contains given DateTime
     * @see #getNextStartTime
     */
    public DateTime getEndTime(DateTime referenceTime) {
        DateTime ret;

        // Precondition: referenceTime must be in schedule; getNextStartTime can find such a time.
        if (!isInSchedule(referenceTime)) {
            throw new IllegalArgumentException("Reference is not covered by the scheduler intervals.");
        }


        GetIntervalResult interval = getOverlappedInterval(referenceTime, intervals);
        GetIntervalResult exception = getOverlappedInterval(referenceTime, exceptions);

        if (interval.startTime.equals(DateTime.MAX_VALUE)) {
            ret = DateTime.MAX_VALUE;
        } else if (interval.startTime.compareTo(exception.startTime) >= 0) {
            assert (interval.endTime.compareTo(exception.endTime) > 0);
            ret = interval.endTime;

        } else {
            // An exception starting at or after the merged span's end does not shorten it;
            // otherwise coverage stops where the exception starts. Example: 09:00–17:00 with
            // exception 12:00–13:00 at 10:00 gives 12:00; with no exceptions the start is
            // MAX_VALUE and 17:00 is returned.
            if (exception.startTime.compareTo(interval.endTime) >= 0) {
                ret = interval.endTime;
            } else {
                ret = exception.startTime;
            }
        }

        return ret;
    }


    public void toXml(Element e) {
        // Both container elements are written even when empty, so fromXml can look both up.
        Element eleIntervals = e.getOwnerDocument().createElement(XmlConst.TAG_SCHEDULER_INTERVALS);
        e.appendChild(eleIntervals);

        for (QWSchedulerInterval curInterval : intervals) {
            // Each child gets the interval tag before the interval writes its attributes, since an
            // interval's toXml may check that tag.
            Element curIntervalEle = e.getOwnerDocument().createElement(XmlConst.TAG_SCHEDULER_INTERVAL);
            eleIntervals.appendChild(curIntervalEle);
            curInterval.toXml(curIntervalEle);
        }

        Element eleExceptions = e.getOwnerDocument().createElement(XmlConst.TAG_SCHEDULER_EXCEPTIONS);
        e.appendChild(eleExceptions);

        for (QWSchedulerInterval curException : exceptions) {
            Element curExceptionEle = e.getOwnerDocument().createElement(XmlConst.TAG_SCHEDULER_INTERVAL);
            eleExceptions.appendChild(curExceptionEle);
            curException.toXml(curExceptionEle);
        }
    }


    public static QWScheduler fromXml(Element e) {
        QWScheduler ret = new QWScheduler();

        Element eleIntervals = XmlUtility.getElementByTagName(e, XmlConst.TAG_SCHEDULER_INTERVALS);

        NodeList intervalNodes = eleIntervals.getChildNodes();
        for (int i = 0; i < intervalNodes.getLength(); i++) {
            Node curChild = intervalNodes.item(i);
            // Text and other non-element children are skipped, as are elements with other tags;
            // the type attribute picks the subclass, and a name outside QWSchedulerIntervalType
            // makes Enum.valueOf throw IllegalArgumentException.
            if (curChild instanceof Element) {
                Element curInterval = (Element) curChild;

                if (curInterval.getNodeName().equals(XmlConst.TAG_SCHEDULER_INTERVAL)) {
                    QWSchedulerIntervalType type = Enum.valueOf(QWSchedulerIntervalType.class, curInterval.getAttribute(XmlConst.ATTR_SCHEDULER_INTERVAL_TYPE));
                    if (type == QWSchedulerIntervalType.DailyInWeek) {
                        ret.intervals.add(QWSchedulerDailyInWeekInterval.fromXml(curInterval));
                    } else if (type == QWSchedulerIntervalType.Precise) {
                        ret.intervals.add(QWSchedulerPreciseInterval.fromXml(curInterval));
                    } else if (type == QWSchedulerIntervalType.Weekly) {
                        ret.intervals.add(QWSchedulerWeeklyInterval.fromXml(curInterval));
                    }
                }
            }
        }


        Element eleExceptions = XmlUtility.getElementByTagName(e, XmlConst.TAG_SCHEDULER_EXCEPTIONS);
        NodeList exceptionNodes = eleExceptions.getChildNodes();
        // Same parsing as above, but results go to the exception list.
        for (int i = 0; i < exceptionNodes.getLength(); i++) {
            Node curChild = exceptionNodes.item(i);
            if (curChild instanceof Element) {
                Element curInterval = (Element) curChild;

                if (curInterval.getNodeName().equals(XmlConst.TAG_SCHEDULER_INTERVAL)) {
                    QWSchedulerIntervalType type = Enum.valueOf(QWSchedulerIntervalType.class, curInterval.getAttribute(XmlConst.ATTR_SCHEDULER_INTERVAL_TYPE));
                    if (type == QWSchedulerIntervalType.DailyInWeek) {
                        ret.exceptions.add(QWSchedulerDailyInWeekInterval.fromXml(curInterval));
                    } else if (type == QWSchedulerIntervalType.Precise) {
                        ret.exceptions.add(QWSchedulerPreciseInterval.fromXml(curInterval));
                    } else if (type == QWSchedulerIntervalType.Weekly) {
                        ret.exceptions.add(QWSchedulerWeeklyInterval.fromXml(curInterval));
                    }
                }
            }
        }

        return ret;
    }

    @Override
    public QWScheduler clone() {
        QWScheduler ret = new QWScheduler();

        // The new scheduler gets fresh lists filled with each interval's clone.
        for (QWSchedulerInterval cur : intervals) {
            ret.intervals.add((QWSchedulerInterval) cur.clone());
        }

        for (QWSchedulerInterval cur : exceptions) {
            ret.exceptions.add((QWSchedulerInterval) cur.clone());
        }

        return ret;
    }

}
