/*
 * Abstract base for schedule intervals: subclasses answer membership, current start and end, next
 * start and duration for a DateTime, check their own validity and write themselves to XML.
 */
package com.brivilio.qwframework.scheduler;

import com.brivilio.qwframework.DateTime;
import com.brivilio.qwframework.TimeSpan;

import org.w3c.dom.Element;

public abstract class QWSchedulerInterval {
    /**
     * Guard for methods whose result only makes sense inside the interval; throws
     * IllegalArgumentException otherwise.
     */
    void checkInSchedule(DateTime referenceTime) {
        if (!isInSchedule(referenceTime)) {
            throw new IllegalArgumentException("Reference time must be in schedule.");
        }
    }


    @Override
    public abstract Object clone();

    public abstract TimeSpan getDuration();

    public abstract DateTime getEndTime(DateTime referenceTime);

    public abstract DateTime getNextStartTime(DateTime referenceTime);

    public abstract DateTime getStartTime(DateTime referenceTime);


    public abstract boolean isInSchedule(DateTime dateTime);

    public abstract boolean isValid();


    public abstract void toXml(Element e);
}
