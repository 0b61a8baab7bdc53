/*
 * Holds a client's id, host name, MAC address and first and last connection times for display. The
 * date getters return strings formatted with FormatUtil rather than the longs their setters take.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.util.FormatUtil;

public class ClientRegBean {
	private String clientId;
	private long firstConnectionDate;
	private String hostName;
	private long lastConnectionDate;
	private String macAddress;
	
	public String getClientId() {
		return clientId;
	}

	public String getFirstConnectionDate() {
		return FormatUtil.formatDateTime( firstConnectionDate );
	}

	/**
	 * A null MAC or "-" counts as absent: host "pc1" with "-" gives "pc1", and with "00:11" gives
	 * "pc1 (00:11)".
	 */
	public String getFormattedName() {
		if ( macAddress == null || macAddress.equals("-") ) {
			return hostName;
		}
		return hostName + " (" + macAddress + ")";
	}
	
	public String getHostName() {
		return hostName;
	}

	public String getLastConnectionDate() {
		return FormatUtil.formatDateTime( lastConnectionDate );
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
