/*
 * Background loop for Scheduler: after each sleep of Scheduler.interval milliseconds, it runs all
 * tasks unforced unless suspended and records how long the pass took.
 */
package com.velronia.commons.util.scheduler;

import com.velronia.commons.util.logging.LoggingFW;

final class SchedulerThread implements Runnable
{
	private Scheduler scheduler;
	SchedulerThread(Scheduler scheduler) { this.scheduler = scheduler; }
	
	public final void run()
	{
		while( true){
			// Sleeping first means the first run comes one interval after start; an interrupt only
			// shortens that wait.
			try{ Thread.sleep( Scheduler.interval); }catch( InterruptedException ie) { }
			if( scheduler.isSuspended() ){
				LoggingFW.log( 20000, this, "Scheduler is suspended");
				continue;
			}
			scheduler.lastStart = System.currentTimeMillis();
			scheduler.runTasks(false);
			scheduler.lastDuration = System.currentTimeMillis() - scheduler.lastStart;
			if( scheduler.lastDuration > scheduler.longestDuration) scheduler.longestDuration = scheduler.lastDuration;
		}
	}
}
