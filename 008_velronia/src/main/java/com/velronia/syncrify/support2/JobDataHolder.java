/*
 * Holds per-job bookkeeping: ChunkFile entries keyed by session ID, running byte counters,
 * last-activity time, status text and an optional expiry. A static count of live instances is
 * raised by the constructor and lowered by finalize. toString renders these fields as a multi-line
 * CRLF report.
 */
package com.velronia.syncrify.support2;

import com.velronia.archive.CommonUtils;
import com.velronia.logging.ActivityLog;
import com.velronia.syncrify.protocol.SyncTokenMessage;

import java.util.Hashtable;
import java.util.Map;

public final class JobDataHolder {

	private static long instanceCount = 0;
	private Map sessions;
	private int direction = -1;
	private long bytesSent;
	private long bytesReceived = 0;
	private long lastActivity;
	private int flags = 0;
	private String status;
	/**
	 * A value of zero or less means the job never expires; otherwise it is an epoch-millisecond
	 * deadline read by isExpired.
	 */
	private long expiresAt = -1;

	public JobDataHolder() {
		// Hashtable synchronizes each get, put and clear; initial capacity is 11.
		sessions = new Hashtable(11);
		instanceCount ++;
	}
	public final void addBytesSent(long bs) {
		bytesSent += bs;
	}
	public final void addBytesReceived(long bs) {
		bytesReceived += bs;
	}
	public final void clearSessions() {
		sessions.clear();
	}
	@Override
	public final void finalize() {
		instanceCount --;
	}

	/**
	 * Returns the ChunkFile stored in the session map for the given sessionID.
	 * @param sessionID
	 * @return The ChunkFile entry from the map, or null if there is none
	 */
	public final ChunkFile getSession(String sessionID) {
		// The cast requires that the map holds only ChunkFile values; any other type throws
		// ClassCastException.
		return (ChunkFile) sessions.get(sessionID);
	}
	/**
	 * @return Returns the direction, or -1 if the direction has not been set.
	 */
	public final int getDirection() {
		return direction;
	}

	/**
	 * Checks flag 4, then 3, then 5, mapping them to 0 (client-to-server), 2 (server-to-client)
	 * and 1 (two-way). When none matches, it logs an error and falls back to 0.
	 */
	public final int determineDirection() {

		String svrTokens = null;
		new SyncTokenMessage(0, 0L);

		if (SyncTokenMessage.isFlagSet(svrTokens, 4)) {
			ActivityLog.log(ActivityLog.DEBUG, "JobDataHolder", "Direction is Client-to-Server");
			return 0;

		} else if (SyncTokenMessage.isFlagSet(svrTokens, 3)) {
			ActivityLog.log(ActivityLog.DEBUG, "JobDataHolder", "Direction is Server-to-Client");
			return 2;

		} else if (SyncTokenMessage.isFlagSet(svrTokens, 5)) {
			ActivityLog.log(ActivityLog.DEBUG, "JobDataHolder", "Direction is Two-way sync");
			return 1;

		} else {
			ActivityLog.log(ActivityLog.ERROR, this, "Invalid value found in the backupOptions field: " + svrTokens + ". Assuming client-to-server direction.");
			return 0;
		}
	}

	public final long getBytesReceived() {
		return bytesReceived;
	}

	public final boolean isExpired() {
		if (expiresAt <= 0) {
			return false;
		}
		// The comparison is strict: with expiresAt 1000, a clock of 1001 is expired but a clock of
		// 1000 is not.
		if (expiresAt < System.currentTimeMillis()) {
			return true;
		}
		return false;
	}

	public final void setLastActivity(long lastActivity) {
		this.lastActivity = lastActivity;
	}

	public final void setStatus(String status) {
		this.status = status;
	}

	/* (non-Javadoc)
	 * Overriding: public String toString() in Object
	 */
	@Override
	public final String toString() {
		// Every line ends with CRLF, and the labels are right-aligned to a common width.
		StringBuffer sb = new StringBuffer(512);

		String userEmail = null;
		String clientAddr = null;
		String profileName = null;

		sb.append("       Client IP: ").append(clientAddr).append("\r\n");
		sb.append("      User Email: ").append(userEmail).append("\r\n");
		sb.append("    Profile name: ").append(profileName).append("\r\n");
		sb.append("      Started on: ").append(CommonUtils.formatDateTime(0L)).append("\r\n");
		sb.append("Last activity on: ").append(CommonUtils.formatDateTime(lastActivity)).append("\r\n");
		sb.append("     Last status: ").append(status).append("\r\n");

		return sb.toString();
	}


}
