/*
 * Gathers the XML element and attribute names for scheduler persistence. The interval classes
 * check elements against the interval tag, then write and read them through the type, start and
 * end attributes.
 */
package com.brivilio.qwframework.scheduler;

final class XmlConst {
    // QWScheduler Elements
    static final String TAG_SCHEDULER = "QWScheduler";
    static final String TAG_SCHEDULER_INTERVALS = "SchedulerIntervals";
    static final String TAG_SCHEDULER_INTERVAL = "QWSchedulerInterval";
    static final String TAG_SCHEDULER_EXCEPTIONS = "SchedulerExceptions";
    
    
    // Element Attributes
    static final String ATTR_SCHEDULER_INTERVAL_TYPE = "SchedulerIntervalType";
    static final String ATTR_SCHEDULER_START_TIME = "SchedulerStartTime";
    static final String ATTR_SCHEDULER_END_TIME = "SchedulerEndTime";
    static final String ATTR_SCHEDULER_WEEK_DAYS = "SchedulerWeekDays";
}
