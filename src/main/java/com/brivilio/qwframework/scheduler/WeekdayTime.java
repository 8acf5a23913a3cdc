/*
 * Pairs a weekday with a time of day to mark one point in a repeating week. Instances are compared
 * by value and converted to and from a space-separated text form for XML.
 */
package com.brivilio.qwframework.scheduler;

import com.brivilio.qwframework.DayOfWeek;
import com.brivilio.qwframework.TimeSpan;

public final class WeekdayTime {
    // Property fields
    private DayOfWeek dayOfWeek;
    private TimeSpan time;
    
    
    // Constructor
    public WeekdayTime(DayOfWeek dayOfWeek, TimeSpan time) {
        this.dayOfWeek = dayOfWeek;
        this.time = time;
    }
    
    
    // Properties
    public DayOfWeek getDayOfWeek() {
        return dayOfWeek;
    }
    
    public TimeSpan getTime() {
        return time;
    }
    
    
    // equals and hashCode method
    public boolean equals(Object o) {
        if (!(o instanceof WeekdayTime)) {
            return false;
        }
        WeekdayTime another = (WeekdayTime)o;
        
        return another.time.equals(time) && another.dayOfWeek == dayOfWeek;
    }
    
    public int hashCode() {
        // Combines the same two fields that equals compares, so equal values hash equally.
        return time.hashCode() ^ dayOfWeek.ordinal();
    }
    
    
    // toString method
    public String toString() {
        return dayOfWeek.toString() + " " + time.toString();
    }
    
    
    // Static parse
    public static WeekdayTime parse(String s) {
        // Expects the weekday constant's exact name, a single space, then a TimeSpan; an unknown
        // name makes Enum.valueOf throw IllegalArgumentException, and input without a space fails
        // when the second token is read.
        String[] tokens = s.split(" ");
        return new WeekdayTime(Enum.valueOf(DayOfWeek.class, tokens[0]),
                               TimeSpan.parse(tokens[1]));
    }
}
