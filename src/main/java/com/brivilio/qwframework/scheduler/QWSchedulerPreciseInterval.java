/*
 * Represents one fixed, non-repeating span between two absolute timestamps, treated as half-open:
 * a moment is inside when it is at or after the start and strictly before the end. The start and
 * end set at construction drive every query. getStartTime and getEndTime with a reference first
 * pass it to the inherited checkInSchedule and then return the stored bounds, while
 * getNextStartTime can only ever yield the single start. toXml and fromXml write and read the same
 * attributes named in XmlConst, so the two must change together.
 */
package com.brivilio.qwframework.scheduler;

import com.brivilio.qwframework.DateTime;
import com.brivilio.qwframework.DateTimeKind;
import com.brivilio.qwframework.FIXTypeConverter;
import com.brivilio.qwframework.TimeSpan;

import org.w3c.dom.Element;

public final class QWSchedulerPreciseInterval extends QWSchedulerInterval {
    // Property fields
    private DateTime startTime;
    private DateTime endTime;
    
    
    // Constructor
    public QWSchedulerPreciseInterval(DateTime startTime, DateTime endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }
    
    
    // clone method
    public Object clone() {
        // Builds a new interval from the same start and end references rather than from copies of
        // the DateTime values.
        return new QWSchedulerPreciseInterval(startTime, endTime);
    }
    
    
    // equals method
    public boolean equals(Object o) {
        boolean ret;
        
        if (o instanceof QWSchedulerPreciseInterval) {
            QWSchedulerPreciseInterval another = (QWSchedulerPreciseInterval)o;
            ret = startTime.equals(another.startTime) && 
                  endTime.equals(another.endTime);
        } else {
            ret = false;
        }
        
        return ret;
    }
    
    
    // Properties
    public TimeSpan getDuration() {
        // Plain end minus start, with no check against isValid.
        return endTime.subtract(startTime);
    }
    
    public DateTime getEndTime(DateTime referenceTime) {
        checkInSchedule(referenceTime);
        
        return endTime;
    }
    
    public DateTime getNextStartTime(DateTime referenceTime) {
        // The span never repeats, so a reference before the start gets the start, and any
        // reference at or after it gets DateTime.MAX_VALUE to mean that no later start exists.
        return referenceTime.compareTo(startTime) < 0 ? startTime : DateTime.MAX_VALUE;
    }
    
    public DateTime getStartTime(DateTime referenceTime) {
        checkInSchedule(referenceTime);
        
        return startTime;
    }
    
    
    // Methods
    public boolean isInSchedule(DateTime dateTime) {
        // Half-open test: with start 09:00 and end 17:00, 09:00 is inside and 17:00 is not.
        return (dateTime.compareTo(startTime) >= 0 && dateTime.compareTo(endTime) < 0);
    }
    
    public boolean isValid() {
        // Requires the start to be strictly earlier, so an empty span with equal ends is rejected.
        return startTime.compareTo(endTime) < 0;
    }
    
    
    // Xml support
    public void toXml(Element e) {
        // Only an element already tagged as an interval is filled in; fromXml below does not check
        // the tag.
        if (!e.getNodeName().equals(XmlConst.TAG_SCHEDULER_INTERVAL)) {
            throw new IllegalArgumentException("XmlElement should have a tag of " + 
                                               XmlConst.TAG_SCHEDULER_INTERVAL);
        }
        
        e.setAttribute(XmlConst.ATTR_SCHEDULER_INTERVAL_TYPE,
                       QWSchedulerIntervalType.Precise.toString());
        e.setAttribute(XmlConst.ATTR_SCHEDULER_START_TIME,
                       FIXTypeConverter.timestampToString(startTime, false));
        e.setAttribute(XmlConst.ATTR_SCHEDULER_END_TIME,
                       FIXTypeConverter.timestampToString(endTime, false));
    }
    
    public static QWSchedulerPreciseInterval fromXml(Element e) {
        // Both attributes are parsed with DateTimeKind.Unspecified, and toXml formats both with
        // the same false flag.
        return new QWSchedulerPreciseInterval(FIXTypeConverter.parseTimestamp(e.getAttribute(XmlConst.ATTR_SCHEDULER_START_TIME), DateTimeKind.Unspecified),
                               FIXTypeConverter.parseTimestamp(e.getAttribute(XmlConst.ATTR_SCHEDULER_END_TIME), DateTimeKind.Unspecified));
    }
    
    
    // toString method
    public String toString() {
        String ret;
        
        if (!isValid()) {
            ret = "Invalid";
        } else {
            ret = String.format("Between %s and %s.", 
                                FIXTypeConverter.timestampToString(startTime, false),
                                FIXTypeConverter.timestampToString(endTime, false));
        }
        
        return ret;
    }
    
    
    // Property getters
    public DateTime getStartTime() {
        return startTime;
    }
    
    
    public DateTime getEndTime() {
        return endTime;
    }
    
}
