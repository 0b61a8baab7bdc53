package com.velronia.syncrify.bean;

import com.velronia.commons.util.FormatUtil;
import com.velronia.syncrify.ping.PingRecord;

/**
 * This is basic container that will hold Ping data to display in Profiles screen. The container essentially
 * hold Ping data for one profile.
 */
public class PingDataForProfile {
	private String profileName;
	private String serverHost;
	private long lastRun;
	private long nextRun;
	private String uid;

	/**
	 * Return last active as string
	 */
	public String getLastRanAsString() {
		return formatRunTime( lastRun, false );
	}

	/**
	 * Return the last run, as time in millisecond
	 */
	public long getLastRun() {
		return lastRun;
	}

	// Special marker values are mapped to fixed labels
	private static String formatRunTime( long tm, boolean relative) {
		// These exact negative sentinels are checked before the zero test and before any date
		// formatting. A value of 0 also means "Never".
		if ( tm == -9223372036854775705L ) {
			return "Error";
		}
		if ( tm == -9223372036854775706L ) {
			return "Never";
		}
		if ( tm == -9223372036854775708L ) {
			return "N/A";
		}
		if ( tm == -9223372036854775707L ) {
			return "Disabled";
		}
		if ( tm == 0 ) {
			return "Never";
		}
		if ( relative ) {
			return FormatUtil.formatRelativeTime( tm );
		}
		return FormatUtil.formatDateTime( tm );
	}

	public long getNextRun() {
		return nextRun;
	}

	public String getNextRunAsString() {
		return formatRunTime( nextRun, true);
	}

	public String getProfileName() {
		return profileName;
	}

	public String getServerHost() {
		return serverHost;
	}
	
	public String getUid() {
		return uid;
	}
	
	public void inflate( PingRecord pingRecord ) {
		lastRun = pingRecord.getLastRun();
		// The next run is shown relative to now; the last run is shown as an absolute date.
		nextRun = pingRecord.getNextRun(0L);
		serverHost = pingRecord.getServerHost(-1);
		uid = pingRecord.getUid();
		profileName = pingRecord.getProfileName();
	}
	
	public void setLastRun(long lastRun) {
		this.lastRun = lastRun;
	}
	
	public void setNextRun(long nextRun) {
		this.nextRun = nextRun;
	}
	
	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}
	
	public void setServerHost(String serverHost) {
		this.serverHost = serverHost;
	}
	
	public void setUid(String uid) {
		this.uid = uid;
	}
	
	@Override
	public String toString() {
		return lastRun + "," + nextRun + "," + profileName + "," + serverHost + "," + uid;
	}
}
