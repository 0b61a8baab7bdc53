/*
 * Operations on named schedules (set, read, clear, validate and check existence by name), plus one
 * global enabled flag.
 */
package com.velronia.syncrify.client;

public interface ScheduleHandler {
	/**
	 * Looked up from Messages once, when the interface is initialized, not on each use.
	 */
	public final static String DEFAULT_SCHED_MSG = Messages.getInstance().getString("STS_DEFAULT_SCHED_MSG");
	
	public abstract void clearSchedule (String name);
	public abstract String getSchedule (String name);
	public abstract long getScheduleTime (String name);
	public abstract boolean hasSchedule (String name);
	public abstract boolean isScheduleEnabled ();
	public abstract void setSchedule (String name);
	public abstract boolean isScheduleValid (String name);
	
}
