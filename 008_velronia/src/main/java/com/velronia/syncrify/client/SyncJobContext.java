/*
 * Holds a JobInfo and a FileStatusEntry of sync settings on a Job subclass; the constructor
 * ignores its ClientThreadManager argument, so both fields stay null until their setters run.
 */
package com.velronia.syncrify.client;

import com.velronia.archive.Job;
import com.velronia.syncrify.protocol.FileStatusEntry;

final class SyncJobContext extends Job {
	
	private JobInfo jobInfo;
	private FileStatusEntry syncSettings;
	
	// Constructor
	SyncJobContext( ClientThreadManager syncManager) {
	}
	
	public final JobInfo getJobInfo() {
		return jobInfo;
	}

	public final FileStatusEntry getSyncSettings() {
		return syncSettings;
	}

	public final void setJobInfo( JobInfo jobInfo) {
		this.jobInfo = jobInfo;
	}

	public final void setSyncSettings( FileStatusEntry syncSettings) {
		this.syncSettings = syncSettings;
	}

}
