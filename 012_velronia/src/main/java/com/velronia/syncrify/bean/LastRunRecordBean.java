/*
 * Holds a profile's last run end and next scheduled run for a status list. getKey joins host,
 * login and profile and drives hashCode. getRowColor and getTimeDiff measure nextRun against the
 * current clock.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.util.FormatUtil;

public class LastRunRecordBean {
	protected String hostName;
	protected String ipAddressAsString;
	protected String login;
	protected long nextRun;
	protected long lastRunEndTime;
	protected String profileName;
	protected boolean alive;

	public String getHostName() {
		return hostName;
	}
	
	public String getIpAddressAsString() {
		return ipAddressAsString;
	}

	/**
	 * For example, "pc1-admin-Daily".
	 */
	public String getKey() {
		return hostName + "-" + login + "-" + profileName;
	}

	public long getLastRunEndTime() {
		return lastRunEndTime;
	}
	public String getLogin() {
		return login;
	}

	public long getNextRun() {
		return nextRun;
	}
	public long getNextRunAbsolute() {
		// Any zero or negative nextRun is reported as 0.
		return nextRun <= 0 ? 0 : nextRun;
	}
	public String getNextRunAbsoluteAsString() {
		return FormatUtil.formatDateTime( getNextRunAbsolute() );
	}

	public String getProfileName() {
		return profileName;
	}
	
	public String getRowColor() {
		// Future runs are black, up to 10 minutes overdue is grey, up to 2 days is blue, and older
		// is red. For example, 3 hours late gives a diff of -10,800,000, which is above
		// -172,800,000, so the row is blue.
		long diff = nextRun - System.currentTimeMillis(); 
		if ( diff >= 0 ) {
			return "black";
		} else if ( diff > -10*60*1000 ) {
			return "grey";
		} else if ( diff > -2*24*60*60*1000 ) {
			return "blue";
		} else { 
			return "red";
		}
	}

	public long getTimeDiff() {
		return nextRun - System.currentTimeMillis(); 
	}
	
	@Override
	public int hashCode() {
		return getKey().hashCode();
	}
	
	public boolean isAlive() {
		return alive;
	}

	public void setAlive(boolean alive) {
		this.alive = alive;
	}
	
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	public void setIpAddress(String ipAddressAsString) {
		// A null argument is ignored and the previous address is kept.
		if ( ipAddressAsString == null ) {
			return;
		}
		this.ipAddressAsString = ipAddressAsString;
	}

	public void setLastRunEndTime(long lastRunEndTime) {
		this.lastRunEndTime = lastRunEndTime;
	}

	public void setLogin(String login) {
		this.login = login;
	}
	
	public void setNextRun(long nextRun) {
		this.nextRun = nextRun;
	}
	
	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}
}
