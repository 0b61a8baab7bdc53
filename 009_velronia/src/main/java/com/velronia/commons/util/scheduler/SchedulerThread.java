/*
 * Drives the scheduler forever: it sleeps for the interval, runs every task once, and writes the
 * start, duration and longest duration into the scheduler's fields.
 */
package com.velronia.commons.util.scheduler;

import com.velronia.commons.util.logging.LoggingFW;

final class SchedulerThread implements Runnable {

	private TaskScheduler scheduler;
	
	SchedulerThread(TaskScheduler s) {
		this.scheduler = s;
	}
	
	public final void run() {
		while (true) {
	
			try {
				// An interrupt only cuts the sleep short; the loop still goes on to run the tasks.
				Thread.sleep(TaskScheduler.intervalMillis); 
			} catch (InterruptedException e) {
				// Ignore can happen if thread is interrupted
			}
	
			if (false) {
				LoggingFW.log(LoggingFW.INFO, this, "Scheduler is suspended");
			} else {
				this.scheduler.lastRunStart = System.currentTimeMillis();
				this.scheduler.runTasks(false);
				this.scheduler.lastRunDuration = System.currentTimeMillis() - this.scheduler.lastRunStart;
				// The longest duration only grows: a 250 ms run replaces 200, while a 150 ms run
				// leaves it.
				if (this.scheduler.lastRunDuration > this.scheduler.longestRunDuration) {
	
					// Save the longest duration
					this.scheduler.longestRunDuration = this.scheduler.lastRunDuration;
					
				}
			}
		}
	
	}

}
