/*
 * Holds one registered client's id, host name, MAC address, and first and last connection times.
 * The times are kept as epoch milliseconds and formatted through GenericUtils.formatDateTime only
 * when read.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.util.GenericUtils;

public class ClientRegBean {

	private String clientId;
	private String hostName; // host name
	private String macAddress; // MAC address
	private long firstConnectionDate;
	private long lastConnectionDate;

	public String getClientId() {
		return clientId;
	}
	
	public String getFirstConnectionDate() {
		return GenericUtils.formatDateTime(firstConnectionDate);
	}
	
	/**
	 * A null MAC or the placeholder "-" yields the host name alone. Otherwise host "pc1" with MAC
	 * "00-11" gives "pc1 (00-11)", and a null host prints as "null".
	 */
	public String getFormattedName() {
		if (macAddress == null || macAddress.equals("-"))
			return hostName;
		return new StringBuilder(String.valueOf(hostName)).append(" (").append(macAddress).append(")").toString(); 
	}

	public String getHostName() {
		return hostName;
	}

	public String getLastConnectionDate() {
		return GenericUtils.formatDateTime(lastConnectionDate);
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setFirstConnectionDate(long firstConnectionDate) {
		this.firstConnectionDate = firstConnectionDate;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setLastConnectionDate(long lastConnectionDate) {
		this.lastConnectionDate = lastConnectionDate;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

}
