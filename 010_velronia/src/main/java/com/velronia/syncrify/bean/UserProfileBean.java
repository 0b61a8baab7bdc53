/*
 * Holds display values for one user profile: its name, last access date, encryption flag and disk
 * use. All four are kept as strings, so any formatting is done before the setters are called.
 */
package com.velronia.syncrify.bean;

public class UserProfileBean {
	private String profileName;
	private String lastAccessDate;
	private String encrypted;
	private String diskUsed;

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

	public void setLastAccessDate(String lastAccesDate) {
		this.lastAccessDate = lastAccesDate;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}
}
