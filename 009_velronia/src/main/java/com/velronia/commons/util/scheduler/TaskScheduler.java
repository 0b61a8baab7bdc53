/*
 * Keeps ScheduledTask objects and runs them in insertion order. The first getInstance call builds
 * the single instance. Its constructor starts a SchedulerThread that calls runTasks(false) every
 * intervalMillis and stores run timings in the package-private fields.
 */
package com.velronia.commons.util.scheduler;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Task scheduler. Class is Singleton.
 */
public final class TaskScheduler {

	/**
	 * 60,000 ms gives one run per minute; SchedulerThread reads it before each sleep.
	 */
	static int intervalMillis = 60*1000; 
	private static TaskScheduler instance=null;
	private Vector<ScheduledTask> tasks;
	
	private boolean suspended;
	long lastRunStart;
	long lastRunDuration;
	long longestRunDuration;
	
	private TaskScheduler () {
		tasks = new Vector<>(10);
		suspended = false;
		SchedulerThread t = new SchedulerThread(this);
		(new Thread(t)).start();
	}
	
	public static TaskScheduler getInstance() {
		if (instance == null) instance = new TaskScheduler();
		return instance;
	}
	
	public final List getTaskNames() {
		List names = new ArrayList(tasks.size());
		for (int i=0; i<tasks.size(); i++) {
			names.add(tasks.get(i).getName());
		}
		return names;
	}

	
	/**
	 * A task added here runs on the next cycle or on a direct runTasks call.
	 */
	public final void addTask(ScheduledTask t) {
		tasks.add(t);
	}

	/**
	 *  Runs tasks
	 */

	public final synchronized void runTasks(boolean runImmedieley) {
		
		for (int i=0; i<tasks.size(); i++) {
			
			try {
				ScheduledTask t = tasks.get(i);
				if (t != null) {
					t.run(runImmedieley);
					LoggingFW.log(LoggingFW.DEBUG, this, "Successfully ran a scheduled task for " + t.getName());
				}
			} catch (Exception e) {
				// A failing task is logged, and the loop moves on to the next task.
				LoggingFW.log(LoggingFW.ERROR, this, "Error running scheduled task. " + e.getMessage(), e);
			}
			
		}
	}

}
