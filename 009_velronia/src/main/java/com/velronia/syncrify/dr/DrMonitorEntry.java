/*
 * Tracks one file transfer for the DR monitor: an id, when the entry was made, the file and the
 * bytes sent so far. toString reports progress as a percentage of the file's current length.
 */
package com.velronia.syncrify.dr;

import com.velronia.commons.util.GenericUtils;

import java.io.File;

public final class DrMonitorEntry {

	private long startTime = 0;
	private long id = 0;
	private File file = null; // What file is being transferred
	private long transferredBytes = 0; // How many bytes transferred yet?
	
	/**
	 * The start time is taken here, so the start time that is shown is when the entry was created.
	 */
	public DrMonitorEntry(long id) {
		this.id = id;
		startTime = System.currentTimeMillis();
	}

	/** Two entries are equal, if id is the same */
	@Override
	public final boolean equals(Object obj) {
		if(obj instanceof DrMonitorEntry) {
			DrMonitorEntry e = (DrMonitorEntry)obj;
			if(id == e.id) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	public final long getId() {
		return id;
	}

	public final File getFile() {
		return file;
	}

	public final void setFile(File file) {
		this.file = file;
	}

	public final void setTransferredBytes(long transferredBytes) {
		this.transferredBytes = transferredBytes;
	}
	
	/** % of the file transferred */
	@Override
	public final String toString() {
		// Stays -1 when the file is null, missing or empty, so no division by zero happens; e.g.
		// 250 of 1000 bytes gives 25.0.
		double percent = -1;
		if(file != null && file.exists() && file.length() > 0) {
			percent = ((double)transferredBytes * 100) / file.length();
		} 
		
		return (file == null ? "null" : file.getAbsolutePath()) + " StartedOn: " + GenericUtils.formatDateTime(startTime) + ", Transferred: " + GenericUtils.formatNumber(transferredBytes) + " - " + GenericUtils.formatPercent(percent) + "%";
	}
}
