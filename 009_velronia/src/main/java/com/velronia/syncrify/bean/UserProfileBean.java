/*
 * Carries one profile's display values. The size, encryption and access date are held as text
 * already formatted by whoever fills the bean.
 */
package com.velronia.syncrify.bean;

/**
 * This class is a container for profile information, which is later displayed
 * on the user interface.
 */

public class UserProfileBean {

	/**
	 * Kept as a String, so no size arithmetic or formatting happens here.
	 */
	private String diskUsed;
	private String encrypted;
	private String lastAccessDate;
	private String profileName;
	/**
	 * Defaults to false until setReadonly is called.
	 */
	private boolean readonly;
	
	public String getDiskUsed() {
		return diskUsed;
	}

	public String getEncrypted() {
		return encrypted;
	}

	public String getLastAccessDate() {
		return lastAccessDate;
	}

	public String getProfileName() {
		return profileName;
	}

	public void setDiskUsed(String diskUsed) {
		this.diskUsed = diskUsed;
	}

	public void setEncrypted(String encrypted) {
		this.encrypted = encrypted;
	}

	public void setLastAccessDate(String lastAccessDate) {
		this.lastAccessDate = lastAccessDate;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public boolean isReadonly() {
		return readonly;
	}

	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
	}

}
