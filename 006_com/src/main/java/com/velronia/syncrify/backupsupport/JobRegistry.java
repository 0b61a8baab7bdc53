/*
 * Keeps per-job statistics in a lazily created singleton, keyed by job number boxed as an Integer.
 * Every accessor looks the job up first, and when it is absent each one logs an error and returns
 * a default or null instead of throwing.
 */
package com.velronia.syncrify.backupsupport;

import com.velronia.archive.CommonUtils;
import com.velronia.archive.HostInfo;
import com.velronia.logging.Logger2;

import java.util.Hashtable;

public final class JobRegistry {

	private static JobRegistry instance = null;
	/**
	 * Maps an Integer job number to its JobStatistics; a Hashtable rejects null keys and values.
	 */
	private Hashtable jobs = new Hashtable();

	public static JobRegistry getInstance() {
		if (instance == null) {
			instance = new JobRegistry();
		}
		return instance;
	}

	/**
	 * Constructor for the JobRegistry object
	 */
	private JobRegistry() {
		super();
	}

	public final String getFileSeparator(int jobNumber) {
		JobStatistics job = (JobStatistics) jobs.get(new Integer(jobNumber));
		// An unknown job yields this machine's separator, and a known job yields null.
		if (job == null) {
			Logger2.log(Logger2.ERROR, this,
					"Could not locate JobNumber " + jobNumber
					+ " and therefore, could not get the File Separator on the client.");
			// Return File Separator on this machine.
			return CommonUtils.FILE_SEPARATOR;
		}
		return null;
	}

	/**
	 * Gets the fileInfo for a given job
	 * @param jobNumber
	 * @param threadName
	 * @param syncToken
	 * @param localFile
	 * @return active file or null if it cannot be found or its sync token does not match
	 */
	public final HostInfo getActiveFile(int jobNumber, String threadName, long syncToken, boolean localFile) {
		JobStatistics job = (JobStatistics) jobs.get(new Integer(jobNumber));
		if (job == null) {
			Logger2.log(Logger2.ERROR, this,
					"Invalid job number encountered: " + jobNumber + ", syncToken: " + syncToken);
			return null;
		}

		// Update last activity
		JobStatistics current = (JobStatistics) jobs.get(new Integer(jobNumber));
		// Stamps last activity before the file checks, so the lookup counts as activity even when
		// the file is then rejected.
		if (current != null) {
			current.setLastActivity(System.currentTimeMillis());
		}

		// Active files are keyed by thread name, and a file passes only when its size equals
		// syncToken: syncToken 4096 accepts only a file whose getSize() returns 4096.
		HostInfo file = job.getFile(threadName);
		if (file == null) {
			Logger2.log(Logger2.ERROR,
					this,
					"Unable to locate active file. jobNumber: " + jobNumber + ", thread name: " + threadName
					+ ", syncToken: " + syncToken);
			return null;
		} else if (file.getSize() != syncToken) {
			Logger2.log(Logger2.ERROR, this, "SyncToken for the current file does not match");
			return null;
		}
		return file;
	}

	public final JobStatistics getJob(int jobNumber) {
		return (JobStatistics) jobs.get(new Integer(jobNumber));
	}

	public final int getVersionsToKeep(int jobNumber) {
		JobStatistics job = (JobStatistics) jobs.get(new Integer(jobNumber));
		if (job == null) {
			Logger2.log(Logger2.ERROR, this,
					"Could not locate JobNumber " + jobNumber + " and therefore, could not get number of versions to keep. Assuming 0.");
			return 0;
		}

		return 0;
	}

	public final int getTimeZoneOffset(int jobNumber) {
		JobStatistics job = (JobStatistics) jobs.get(new Integer(jobNumber));
		if (job == null) {
			Logger2.log(Logger2.ERROR, this,
					"Could not locate JobNumber " + jobNumber + " and therefore, could not get the time zone offset.");
			return 0;
		}
		
		return 0;
	}

	public final void addReceivedBytes(int jobNumber, long diff) {
		JobStatistics job = (JobStatistics) jobs.get(new Integer(jobNumber));
		// Bytes for an unknown job number are discarded without logging.
		if (job != null) {
			job.addReceived(diff);
		}
	}
}
