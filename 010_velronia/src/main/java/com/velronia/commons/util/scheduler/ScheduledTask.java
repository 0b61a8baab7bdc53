package com.velronia.commons.util.scheduler;

/**
 * Represents scheduled task that can be run using scheduler.
 * 
 *
 */
public interface ScheduledTask
{
	
	/**
	 * Returns a name of this Scheduled task, used for identification
	 * @return task name
	 */
	public String getName();
	
	/**
	 * Runs this task
	 */
	public void run(boolean forced);
}
