package com.velronia.commons.util.scheduler;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A simple scheduler used to periodically run specific tasks.<br><br>
 * To run any task periodically, the task must be added to this scheduler.
 * 
 * To implement a task, it must implement <code>ScheduledTask</code> interface and define the methods getName() and run(boolean).
 *
 */

public final class Scheduler
{
	/**
	 * Milliseconds the scheduler thread sleeps between runs, so tasks run about once a minute.
	 */
	static int interval = 60000;	
	private static Scheduler instance = null;
	private Vector tasks = new Vector(10);
	long lastStart, lastDuration, longestDuration;
	private boolean suspended = false;
	
	// Singleton
	private Scheduler(){
		SchedulerThread runnable = new SchedulerThread(this);
		Thread thread = new Thread(runnable);
		thread.start();
	}
	
	/**
	 * Method used to run tasks immedaitely.
	 */
	public final void runNow(){
		LoggingFW.log(20000, this, "Forcing scheduled tasks to run.");
		// Passes true, so each task is called with run(true), unlike a timed run.
		runTasks(true);
		LoggingFW.log(20000, this, "Forced scheduler completed");
	}
	
	/**
	 * Returns an instance of this scheduler
	 */
	public static Scheduler getInstance(){
		// Lazily created without synchronization; the constructor also starts the background
		// thread, so two racing callers could each create one.
		if( instance == null) instance = new Scheduler();
		return instance;
	}

	/**
	 * Returns the names of all tasks configured
	 * @return tasks names
	 */	
	public final List getTaskNames(){
		ArrayList al = new ArrayList(tasks.size());
		for( int i=0; i<tasks.size(); i++) al.add( ((ScheduledTask) tasks.get(i)).getName() );
		return al;
	}
	
	/**
	 * Adds a task to the scheduler.
	 * @param st scheduled task to add
	 */
	public final void addTask(ScheduledTask st){
		tasks.add(st);
	}
	
	/**
	 * Returns whether the scheduler is suspended
	 */
	final boolean isSuspended(){
		return suspended;
	}
	
	/**
	 * Runs scheduled tasks immedaitely, regardless of when they were last run.
	 */
	public final synchronized void runTasks(boolean forced){
		ScheduledTask st = null;
		// Tasks run in insertion order on the calling thread; one failing task is logged and the
		// loop continues with the next.
		for( int i=0; i<tasks.size(); i++){
			try{
				if( (st = (ScheduledTask)tasks.get(i)) != null) {
					// Every task receives the value that was passed to this method.
					st.run(forced);
					LoggingFW.log(10000, this, "Successfully ran a scheduled task for " + st.getName());
				}
			}catch( Exception e){
				LoggingFW.log(40000, this, "Error running scheduled task. " + e.getMessage(), e);
			}
		}
	}
}
