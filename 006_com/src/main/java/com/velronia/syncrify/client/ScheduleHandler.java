package com.velronia.syncrify.client;

public interface ScheduleHandler {
	/**
	 * Interface fields are implicitly static final, so this message is looked up once, when the
	 * interface is first initialized.
	 */
	public static final String defaultScheduleMessage = Messages.getInstance().getString("STS_DEFAULT_SCHED_MSG");

	/**
	 * Validates the schedule info
	 */
	public boolean validateSchedule( String scheduleID );

	/**
	 * Sets a scheduled task
	 */
	public void setSchedule( String scheduleID );

	/**
	 * Returns the schedule
	 */
	public String getSchedule( String scheduleID );

	/**
	 * Returns true if this scheduler is enabled
	 */
	public boolean isScheduleEnabled();

	/**
	 * Cancels a scheduler task
	 */
	public void removeSchedule( String taskID );

	/**
	 * Returns true if the specified schedule is already running
	 */
	public boolean isScheduleRunning( String scheduleID );

	/** The next run of the schedule in ms, or -1 where the handler reports none. */
	public long getScheduleTime( String scheduleID );

}
