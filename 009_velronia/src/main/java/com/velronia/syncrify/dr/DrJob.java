package com.velronia.syncrify.dr;

import com.velronia.commons.util.GenericUtils;

/**
 * A disaster-recovery work item: a folder path, a job type and the slave server it is bound for.
 * Equality ignores the start time, so a re-queued folder counts as a duplicate.
 */
public final class DrJob {

	// Update the equals() method whenever you add attributes here
	private String name;
	private long startTime;
	private int type;
	private String serverName; // With which server is this job associated?
	
	@Override
	public final String toString() {
		return name + " - " + GenericUtils.formatDateTime(startTime);
	}
	
	/** Two jobs are equal if their path, type and server are equal */
	@Override
	public final boolean equals(Object obj) {
		if(obj instanceof DrJob) {
			DrJob j = (DrJob)obj;
			// Throws NullPointerException if the other job has no name or server name; server
			// names compare case-insensitively.
			if(j.name.equals(name) &&   // same name
				j.type == type &&  // same type
				j.serverName.equalsIgnoreCase(serverName)) { // same server
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public final void setType(int type) {
		this.type = type;
	}
	
	/**
	 * Milliseconds since setStartTime; with no start time set this is the whole epoch time.
	 */
	public final long getElapsedTime() {
		return System.currentTimeMillis() - startTime;
	}

	public final String getServerName() {
		return serverName;
	}

	public final void setServerName(String serverName) {
		this.serverName = serverName;
	}
}
