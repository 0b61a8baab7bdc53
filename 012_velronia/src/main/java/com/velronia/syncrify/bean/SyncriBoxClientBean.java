/*
 * Holds a client's id, owning uid, IP address and last access time. Instances sort by uid, then
 * client id.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.util.FormatUtil;

public class SyncriBoxClientBean implements Comparable<SyncriBoxClientBean> {
	private String clientId;
	private long lastAccessedOn;
	private String uid;
	private String ipAddress;
	
	/**
	 * Compares the strings as text, not numbers: "u1.c2" sorts after "u1.c10" because '2' is
	 * greater than '1'.
	 */
	public int compareTo( SyncriBoxClientBean bean ) {
		return ( uid + "." + clientId).compareTo( bean.uid + "." + bean.clientId );  
	}

	public String getClientId() {
		return clientId;
	}
	
	public long getLastAccessedOn() {
		return lastAccessedOn;
	}
	
	public String getLastAccessedOnAsStr() {
		return FormatUtil.formatDateTime( lastAccessedOn );
	}
	
	public String getUid() {
		return uid;
	}
	
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setLastAccessedOn(long lastAccessedOn) {
		this.lastAccessedOn = lastAccessedOn;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
}
