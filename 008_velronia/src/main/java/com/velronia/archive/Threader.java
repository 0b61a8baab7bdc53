package com.velronia.archive;

import com.velronia.logging.ActivityLog;
import com.velronia.a.error.ConfigException;
import com.velronia.core.jobs.JobRunner;

/**
 * This class runs jobs through a JobRunner, each on its own thread, and
 * limits the number of threads that are active at the same time.
 */
public final class Threader {

	/**
	 * Number of threads currently active
	 */
	int activeCount;

	/**
	 * Maximum number of threads allowed by the developer using this threader
	 */
	private int maxThreads;

	/**
	 * Counter used to give each submitted job a sequence number.
	 */
	private int jobCounter;

	/**
	 * A mutex for the threader. It enables critical sections
	 */
	String mutex = "Mutex";

	/**
	 * Reference to the JobRunner. This JobRunner will be invoked when the Job
	 * is to be executed by the Threader.
	 */
	JobRunner runner;

	String threadNamePrefix = "T";
	
	// ===================== C O N S T R U C T O R ======================/
	/**
	 * Constructor
	 * 
	 * @param runner
	 *            A JobRunner implementation. When a Job comes up for execution
	 *            the threader calls the execute() method in the runner for the
	 *            implemented execution logic for the Job.
	 * @param size
	 *            maximum number of threads; 0 runs jobs on the calling thread
	 * 
	 * @throws ConfigException
	 *             If the maximum number of threads specified is invalid
	 */
	public Threader(JobRunner runner, int size)
			throws ConfigException {
		if (size < 0)
			throw new ConfigException("Max threads cannot be a negative value.");

		this.runner = runner;

		this.maxThreads = size;
		activeCount = 0;
		jobCounter = 0;
	}

	// ===================== execute =================================/
	/**
	 * Executes the given Job. This job will be passed to the runner for
	 * executing the job.
	 * 
	 * @param job
	 *            Job to be executed.
	 */
	public final void execute(Job job) {

		// If threads are not to be used, just call them directly
		if (this.maxThreads == 0) {
			// With size 0 the job runs on the calling thread and activeCount is never touched, so
			// awaitCompletion returns at once.
			this.runner.execute(job);
			return;
		}

		// Sleep until numbers have fallen below maximum number
		while (activeCount >= maxThreads)
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}

		// activeCount must be raised before the worker starts; otherwise a fast worker could
		// decrement first and awaitCompletion could see zero while a job is still pending.
		synchronized (mutex) {
			activeCount++;
			// Job indexes start at 1 and grow with each threaded submission; jobs run directly
			// when maxThreads is 0 get no index.
			jobCounter++;
			job.setIndex(jobCounter);
		} // Synchronized

		// The worker passes the job to the JobRunner on a new thread
		ThreadWorker worker = new ThreadWorker(this, job);
		new Thread(worker).start();
	} // Execute

	/**
	 * This method goes into sleep mode till all active threads have finished.
	 * It gives up waiting after 20 days.
	 * 
	 * @param timeToWait
	 *            Not used; the maximum wait is fixed
	 */
	public final void awaitCompletion(long timeToWait) {
		long time = System.currentTimeMillis();
		// 20 days
		final long maxWait = 1728000000L;

		while (activeCount > 0) {
			try {
				Thread.sleep(500);

				// The timeout is checked only after each 500 ms sleep, so giving up can lag by up
				// to that long.
				if (maxWait > 0 && System.currentTimeMillis() > time + maxWait) {
					ActivityLog.log(ActivityLog.WARN, this, "Waited" + " for "
							+ CommonUtils.formatDuration(maxWait) + ". The threader is giving up now.");

					break;
				}

				// Wait here
			} catch (InterruptedException e) {
			}
		} // While
	} // awaitCompletion

} // Class Threader
