/*
 * Runs registered tasks periodically from one background thread started when the singleton is
 * first created. The thread sleeps for sleepInterval and skips the round if suspended; otherwise
 * it calls runTasks and records that round's duration and the longest seen. runTasks is
 * synchronized, so a direct call from another thread waits for a round in progress.
 */
package app.scheduler;

import java.util.Vector;

import logging.Logger;

public final class TaskScheduler {
	/**
	 * Milliseconds between rounds: 60000, one minute; the wait comes before each round, so the
	 * first runs a minute after startup.
	 */
	private static int sleepInterval = 60000;

	private static TaskScheduler instance = null;

	private Vector<Task> tasks;
	private long taskStartTime;
	private long taskDuration;
	private long maxTaskDuration;
	private boolean suspended;

	public static TaskScheduler getInstance() {
		if (instance == null) {
			instance = new TaskScheduler();
		}

		return instance;
	}

	private TaskScheduler() {
		this.tasks = new Vector<Task>(10);
		this.suspended = false;

		final TaskScheduler scheduler = this;

		new Thread (new Runnable() {
			@Override
			public final void run() {
				while (true) {
					long curTime = System.currentTimeMillis();

					try {
						Thread.sleep(+ sleepInterval);
					} catch (InterruptedException ie) {
					}

					if (scheduler.suspended) {
						Logger.log(Logger.INFO, this, "Scheduler is suspended");
						continue;
					}

					scheduler.taskStartTime = System.currentTimeMillis();
					scheduler.runTasks(false);
					scheduler.taskDuration = System.currentTimeMillis() - scheduler.taskStartTime;
					if (scheduler.taskDuration > scheduler.maxTaskDuration) {
						scheduler.maxTaskDuration = scheduler.taskDuration;
					}
				}
			}
		}).start();
	}

	/**
	 * Vector synchronizes the add, and a running round rereads the size each step, so a task added
	 * mid-round can still run in it.
	 */
	public final void addTask(Task task) {
		tasks.add(task);
	}

  public final synchronized void runTasks(boolean programTerminating) {
		boolean running_under_junittest;
    Task task;

   	if (System.getProperty("running.under.junittest") == null) {
      running_under_junittest = false;
    } else {
      running_under_junittest = true;
    }

		Logger.log(Logger.DEBUG, "VelroniaTaskScheduler", "Running task scheduler");

		for (int i = 0; i < tasks.size(); i++) {
			try {
				if ((task = tasks.get(i)) != null) {
          if (running_under_junittest) {
			      Logger.log(Logger.DEBUG, "VelroniaTaskScheduler",
                "About to run task " + task.getDescription());
            task.execute(false);
			      Logger.log(Logger.DEBUG, "VelroniaTaskScheduler",
                "Successfully ran a scheduled task: " + task.getDescription());
          } else {
				    Logger.log(Logger.DEBUG, "VelroniaTaskScheduler", 
                "About to run task " + task.getDescription());
            task.execute(false);
				    Logger.log(Logger.DEBUG, "VelroniaTaskScheduler",
                "Successfully ran a scheduled task: " + task.getDescription());
          }
				}
			} catch (Throwable t) {
				Logger.log(Logger.ERROR, this, "Error running scheduled task. " + t.getMessage(), t);
			}
		}
	}
}
