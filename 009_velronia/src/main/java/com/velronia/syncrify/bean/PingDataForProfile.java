package com.velronia.syncrify.bean;

import com.velronia.commons.util.GenericUtils;
import com.velronia.syncrify.common.FileSuffixes;

/**
 * This data is accessed and displayed for each running profile when clients of
 * a user wants to see the status of their backup
 * 
 */
public class PingDataForProfile {

	private long lastRun;
	private long nextRun;
	private String profileName;
	private String serverHost;
	private String uid;

	public String getLastRanAsString() {

		return formatTime(lastRun, false);
	}

	public long getLastRun() {

		return lastRun;
	}

	/**
	 * Format the time value of the ping record for display
	 * @param time The time value to be displayed
	 * @param duration  Indicates whether the time correspond to a time value or duration
	 * @return	The formatted string
	 */
	private static String formatTime(long time, boolean duration) {

		// These special values near Long.MIN_VALUE are status markers, not times, and must be
		// checked before any formatting.
		if (time == -9223372036854775707L)
			return "Disabled";
		if (time == -9223372036854775705L)
			return "Error";
		if (time == -9223372036854775706L)
			return "Never";
		if (time == -9223372036854775708L)
			return "N/A";
		if (time == 0)
			return "Never";
		
		if (duration) 
			return GenericUtils.formatDuration(time);
		else
			return GenericUtils.formatDateTime(time);
	}

	public long getNextRun() {
		return nextRun;
	}

	public String getNextRunAsString() {
		return formatTime(nextRun, true);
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

	/**
	 * Copies the status of the profile from fs; the arguments 0L and -1 are passed through to
	 * FileSuffixes as given.
	 */
	public void inflate(FileSuffixes fs) {

		this.lastRun = fs.getLastRanAt();
		this.nextRun = fs.getMillisUntilNextRun(0L);
		this.serverHost = fs.selectServerUrl(-1);
		this.uid = fs.getUserEmail();
		this.profileName = fs.getProfileName();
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

		return new StringBuilder().append(lastRun).append(",").append(nextRun).append(",").append(profileName).append(",").append(serverHost).append(",").append(uid).toString();
	}
}
