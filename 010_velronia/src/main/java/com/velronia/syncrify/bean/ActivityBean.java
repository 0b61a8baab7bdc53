/*
 * Holds a snapshot of server activity: a list of active sessions, a total session count and a
 * start time already held as text.
 */
package com.velronia.syncrify.bean;

import java.util.List;

public class ActivityBean {
	/**
	 * This is a raw List with no element type enforced, and the count in totalSessions is stored
	 * separately rather than taken from it.
	 */
	private List activeSessions;
	private String serverRunningSince;
	private int totalSessions;
	
	public ActivityBean() { super(); }

	public List getActiveSessions() { return activeSessions; }
	public String getServerRunningSince() { return serverRunningSince;	}
	public int getTotalSessions() {	return totalSessions; }

	
	public void setActiveSessions(List list) {
		activeSessions = list;
	}

	public void setServerRunningSince(String string) {
		serverRunningSince = string;
	}

	public void setTotalSessions(int i) {
		totalSessions = i;
	}

}
