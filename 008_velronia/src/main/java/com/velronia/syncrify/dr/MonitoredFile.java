/*
 * Holds one backup's progress: the id from DRMonitor, the start time taken at construction, the
 * file and the bytes sent, which DRRunner updates after each chunk; toString renders them as a
 * status line.
 */
package com.velronia.syncrify.dr;

import com.velronia.archive.CommonUtils;

import java.io.File;

/*
 * Each file being backed up has this class associated to it
 */

public final class MonitoredFile {

	private long	id;
	private long	startTime;
	private File	file;
	private long	bytesTransferred;

	public MonitoredFile(long id) {
		this.id = id;
		startTime = System.currentTimeMillis();
	}

	@Override
	public final boolean equals(Object obj) {
		// Equality rests only on id, so two entries for the same file with different ids differ.
		if (obj instanceof MonitoredFile) {
			if (this.id == ((MonitoredFile) obj).id) {
				return true;
			}
			return false;
		}
		return false;
	}

	public final long getId() {
		return this.id;
	}

	public final File getFile() {
		return this.file;
	}

	public final void setFile(File file) {
		this.file = file;
	}

	public final void setBytesTransferred(long bytesTransferred) {
		this.bytesTransferred = bytesTransferred;
	}

	@Override
	public final String toString() {
		// Stays -1 for a missing or empty file; otherwise 512 of 2048 bytes gives 25.0.
		double pct = -1;
		if (this.file == null || !this.file.exists()) {
			// Do nothing
		} else if (this.file.length() > 0) {
			pct = (this.bytesTransferred * 100.0) / this.file.length();
		}
		return (this.file == null ? "null" : this.file.getAbsolutePath()) + 
				" StartedOn: " + CommonUtils.formatDateTime(this.startTime) + 
				", Transferred: " + CommonUtils.formatNumber(this.bytesTransferred) + " - " + CommonUtils.formatPercent(pct) + "%";
	}
}
