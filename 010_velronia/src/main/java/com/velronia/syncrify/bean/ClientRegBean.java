package com.velronia.syncrify.bean;

import com.velronia.commons.util.GenericUtils;

/** 
 * Data bean to hold information about registered client
 * 
 */
public class ClientRegBean {
	/**
	 * Date fields are stored as milliseconds but their getters return formatted text.
	 */
	private String clientId;
	private String hostName;
	private String macAddress;
	private long firstConnectionDate;
	private long lastConnectionDate;
	
	public ClientRegBean() { super(); }

	/**
	 * @return Returns the clientId.
	 */
	public String getClientId() {
		return clientId;
	}
	/**
	 * @return Returns the firstConnectionDate.
	 */
	public String getFirstConnectionDate() {
		// Returns formatted text, not the stored long that the setter takes.
		return GenericUtils.formatDate(firstConnectionDate);
	}
	
	public String getFormattedName() {
		// A null or "-" MAC address shows the host name alone. Otherwise the result has the form
		// "pc1 (AA-BB)".
		if (macAddress == null || macAddress.equals("-"))
			return hostName;
		return hostName + " (" + macAddress + ")";
	}
	
	/**
	 * @return Returns the hostName.
	 */
	public String getHostName() {
		return hostName;
	}
	/**
	 * @return Returns the lastConnectionDate.
	 */
	public String getLastConnectionDate() {
		return GenericUtils.formatDate(lastConnectionDate);
	}
	/**
	 * @return Returns the macAddress.
	 */
	public String getMacAddress() {
		return macAddress;
	}
	/**
	 * @param clientId The clientId to set.
	 */
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	
	/**
	 * @param firstConnectionDate The firstConnectionDate to set.
	 */
	public void setFirstConnectionDate(long firstConnectionDate) {
		this.firstConnectionDate = firstConnectionDate;
	}
	/**
	 * @param hostName The hostName to set.
	 */
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	
	/**
	 * @param lastConnectionDate The lastConnectionDate to set.
	 */
	public void setLastConnectionDate(long lastConnectionDate) {
		this.lastConnectionDate = lastConnectionDate;
	}
	/**
	 * @param macAddress The macAddress to set.
	 */
	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}
}
