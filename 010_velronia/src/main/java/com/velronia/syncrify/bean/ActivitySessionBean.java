/*
 * Holds the progress of one transfer session, such as who, from where, which job and how far
 * along, as plain settable properties for display.
 */
package com.velronia.syncrify.bean;

public class ActivitySessionBean {
	/**
	 * Kept as text, so no byte formatting or arithmetic happens in this bean.
	 */
	private String bytesTransferred;
	private String ipAddress;
	private int jobNumber;
	/**
	 * The value is stored as given, with no check that it falls between 0 and 100.
	 */
	private int percentComplete;
	private String profileName;
	private String userEmail;
	
	public ActivitySessionBean() { super(); }

	
	public String getBytesTransferred() { return bytesTransferred; }

	public String getIpAddress() {
		return ipAddress;
	}
	
	public int getJobNumber() { return jobNumber; }

	public int getPercentComplete() { return percentComplete; }

	public String getProfileName() { return profileName; }


	public String getUserEmail() { return userEmail; }


	public void setBytesTransferred(String string) {
		bytesTransferred = string;
	}

	public void setIpAddress(String string) { ipAddress = string; }

	public void setJobNumber(int i) {
		jobNumber = i;
	}

	public void setPercentComplete(int i) {	percentComplete = i; }

	public void setProfileName(String string) { profileName = string; }

	public void setUserEmail(String string) { userEmail = string; }

}
