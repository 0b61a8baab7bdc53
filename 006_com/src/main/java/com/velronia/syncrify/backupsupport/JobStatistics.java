/*
 * Accumulates sent and received byte counts, the last activity time, the last status and a map of
 * active HostInfo entries for one job. It renders them as a multi-line text report.
 */
package com.velronia.syncrify.backupsupport;

import com.velronia.archive.CommonUtils;
import com.velronia.archive.HostInfo;

import java.util.Hashtable;
import java.util.Map;

public final class JobStatistics {
	private long received;
	private long sent;
	private int retries;
	private long lastActivity;
	private String status;

	/**
	 * Holds the active files keyed by name and is read by getFile; Hashtable throws on a null key,
	 * so getFile(null) fails.
	 */
	private Map files = new Hashtable(11);	// Active files

	public JobStatistics() {
		super();
		// Created and discarded
		new Hashtable();
		this.sent = 0;
		this.retries = 0;
	}

	/**
	 * diff may be negative, and the sum wraps on long overflow.
	 */
	public final void addReceived(long diff) {
		this.received += diff;
	}

	public final void addSent(long diff) {
		this.sent += diff;
	}

	public final HostInfo getFile(String filename) {
		return (HostInfo) files.get(filename);
	}

	public final long getSent() {
		return sent;
	}

	public final void setLastActivity(long lastActivity) {
		this.lastActivity = lastActivity;
	}

	public final void setStatus(String status) {
		this.status = status;
	}

	@Override
	public final String toString() {
		StringBuffer buffer = new StringBuffer(512);
		String clientId = null;
		String profileName = null;
		String username = null;
		long started = 0;
		// Labels are padded so the colons line up, and each line ends with CRLF.
		buffer.append("       Client IP: ").append(clientId).append("\r\n");
		buffer.append("      User Email: ").append(username).append("\r\n");
		buffer.append("    Profile name: ").append(profileName).append("\r\n");
		buffer.append("      Started on: ").append(CommonUtils.formatDateTime(started)).append("\r\n");
		buffer.append("Last activity on: ").append(CommonUtils.formatDateTime(lastActivity)).append("\r\n");
		buffer.append("     Last status: ").append(status).append("\r\n");

		return buffer.toString();
	}
}
