package com.velronia.syncrify.statusviewer;

/**
 * Receives the status of the jobs.
 */

public interface StatusListener {
	
	/**
	 * Sets the status of the jobs and the number of jobs.
	 * 
	 * @param jobStatus
	 * @param numJobs
	 */
	void setStatus(int jobStatus, int numJobs);

	/**
	 * Clears the last status.
	 */
	void clearStatus();
}
