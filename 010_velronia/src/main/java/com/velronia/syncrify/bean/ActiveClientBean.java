/*
 * Holds the details of one active client connection as settable properties and orders beans by
 * user id, so lists of them can be sorted through the raw Comparable interface.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.util.GenericUtils;

/**
 * Holds details of an active client connection
 *
 */
public class ActiveClientBean implements Comparable {
	private int clientBuildNumber;
	private String clientHostName;
	private String clientIP;
	private String clientPK;
	private long clientRunningSince;
	private boolean enabled;
	private String userId;
	
	/**
	 * User ids compare with String.compareTo, which is case-sensitive. If either id is null the
	 * pair counts as equal, so such beans have no fixed position in a sort.
	 */
	public int compareTo(ActiveClientBean other) {
		if (userId == null || other.userId == null)
			return 0;
		return userId.compareTo(other.userId);
	}
	
	public int getClientBuildNumber() {
		return clientBuildNumber;
	}

	public String getClientHostName() {
		return clientHostName;
	}

	public String getClientIP() {
		return clientIP;
	}

	public String getClientPK() {
		return clientPK;
	}

	public long getClientRunningSince() {
		return clientRunningSince;
	}
	
	public String getClientRunningSinceAsString() {
		return GenericUtils.formatDate(clientRunningSince);
	}

	public String getUserId() {
		return userId;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setClientBuildNumber(int clientBuildNumber) {
		this.clientBuildNumber = clientBuildNumber;
	}

	
	public void setClientHostName(String clientHostName) {
		this.clientHostName = clientHostName;
	}

	
	public void setClientIP(String clientIP) {
		this.clientIP = clientIP;
	}

	
	public void setClientPK(String clientPK) {
		this.clientPK = clientPK;
	}

	
	public void setClientRunningSince(long clientRunningSince) {
		this.clientRunningSince = clientRunningSince;
	}

	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(Object o) {
		// This raw-type bridge casts its argument, so comparing with anything that is not an
		// ActiveClientBean throws ClassCastException.
		return compareTo((ActiveClientBean) o);
	}

}
