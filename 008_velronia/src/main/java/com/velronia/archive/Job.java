package com.velronia.archive;

/**
 * This class represents the Job to be processed by the {@link Threader}.
 */
public class Job {

	// Sequence number assigned by the threader when the job is submitted
	protected int index;

	private String threadName;

	/**
	 * @return Returns the name of the thread that created this job.
	 */
	public final String getThreadName() {
		return threadName;
	}

	/**
	 * Constructor
	 */
	public Job() {
		// The name is captured at construction, so it is the submitting thread's name, not the
		// worker thread's name.
		threadName = Thread.currentThread().getName();
	}

	/**
	 * Use this method to set the index of the job. The threader sets it to a
	 * sequence number before the job is run.
	 * 
	 * @param index
	 *            The index of the currently running job
	 */
	public final void setIndex(int index) {
		// Set under the threader's mutex before the worker thread starts, so the worker reads the
		// value assigned at submission.
		this.index = index;
	}
}
