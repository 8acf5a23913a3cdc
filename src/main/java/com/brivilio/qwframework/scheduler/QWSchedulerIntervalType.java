package com.brivilio.qwframework.scheduler;

/**
 * The type of a QWScheduler interval
 */
public enum QWSchedulerIntervalType
{
	/**
	 * Names are stored in the SchedulerIntervalType XML attribute, so renaming one breaks reading
	 * existing XML.
	 */
	Precise, DailyInWeek, Weekly
}
