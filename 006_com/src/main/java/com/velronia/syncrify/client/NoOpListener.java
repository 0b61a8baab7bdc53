/*
 * ScheduleHandler that does nothing: validation always fails, no schedule is stored or enabled,
 * getSchedule returns null and getScheduleTime returns -1.
 */
package com.velronia.syncrify.client;

public final class NoOpListener implements ScheduleHandler {
	public final boolean validateSchedule(final String attemptedSchedule) { return false; }
	public final void setSchedule(final String schedule) {}
	public final String getSchedule(final String dateFormat) { return null; }
	public final boolean isScheduleEnabled() { return false; }
	public final void removeSchedule(final String taskName) {}
	public final boolean isScheduleRunning(String taskName) { return false; }
	/**
	 * -1 is the value returned for any task name.
	 */
	public final long getScheduleTime(String taskName) { return -1; }
}
