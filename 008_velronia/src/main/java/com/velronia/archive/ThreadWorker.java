package com.velronia.archive;

import com.velronia.logging.ActivityLog;

final class ThreadWorker implements Runnable {

	private Threader threader;

	// The job this worker runs
	private final Job job;

	ThreadWorker(Threader threader, Job job) {
		this.threader = threader;
		this.job = job;
	}

	// ================== R U N ==============================/
	/**
	 * The main processing method of the thread
	 */
	@Override
	public final void run() {
		// Each worker thread is renamed to the prefix plus the job index, for example T3 for the
		// third job.
		Thread.currentThread().setName(this.threader.threadNamePrefix + job.index);

		ActivityLog.log(ActivityLog.DEBUG, this,
				"Starting thread: " + Thread.currentThread().getName());

		try {
		// Here we run the runner with the provided job object
		threader.runner.execute(job);
		} catch (Throwable t) {
			ActivityLog.log(ActivityLog.ERROR, this, "Threader error: " + t.getMessage(), t);
		}

		// Decremented under the same mutex that Threader.execute uses to increment, so the updates
		// do not race.
		synchronized (threader.mutex) {
			threader.activeCount--;
		}

		ActivityLog.log(ActivityLog.DEBUG, this,
				"Terminating thread: " + Thread.currentThread().getName());

	} // Run
}
