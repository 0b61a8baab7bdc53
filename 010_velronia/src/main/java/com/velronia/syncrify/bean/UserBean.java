/*
 * Holds one user's account settings and disk figures for display. The disk quota is kept both as
 * the entered text and as its parsed byte count. getFormattedDiskUsage builds the usage string
 * from diskUsed and diskQuota and marks high usage with HTML.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.util.GenericUtils;

public class UserBean {

	private boolean active;
	private String login;
	private String password;
	private String fullName;

	private long 	diskUsed; 		// Disk usage in bytes
	private String 	diskQuotaString;
	private long 	diskQuota; 		// Disk space in bytes
	private int 	numVersionsToKeep;
	private int 	bandwidth;			// Bandwidth allocated to this user

	private int daysForDeleteRetention;
	private String repositoryPath;
	private int profileCount;

	private String selFilter;

	public int getBandwidth() {
		return bandwidth;
	}	
	public int getDaysForDeleteRetention() {
		return daysForDeleteRetention;
	}
	public long getDiskQuota() {
		return diskQuota;
	}
	public String getDiskQuotaString() {
		return diskQuotaString;
	}
	public long getDiskUsed() {
		return diskUsed;
	}
	
	/**
	 * A quota of zero or less means no limit, which also keeps the division below from dividing by
	 * zero.
	 */
	public String getFormattedDiskUsage(){
		if ( this.diskQuota <= 0) return GenericUtils.formatSize( this.diskUsed) + " / " + "Unlimited";
		
		// The percent is truncated by integer division: 950 used of 1000 gives 95, while 905 of
		// 1000 gives 90 and stays unmarked, since only values above 90 turn red.
		int percent = (int)(this.diskUsed * 100 / this.diskQuota);
		String sUsage = GenericUtils.formatSize( this.diskUsed) + " / " + GenericUtils.formatSize( this.diskQuota);
		// Over the quota or above 90 percent, the text comes back wrapped in red bold font tags;
		// otherwise it is returned plain.
		return (this.diskUsed > this.diskQuota || percent > 90) 
				? "<font color='red'><b>" + sUsage + "</b></font>"
				: sUsage;
	}
	
	public String getFullName() {
		return fullName;
	}
	
	public String getLogin() {
		return login;
	}
	public int getNumVersionsToKeep() {
		return numVersionsToKeep;
	}
	public String getPassword() {
		return password;
	}
	public int getProfileCount() {
		return profileCount;
	}
	public String getRepositoryPath() {
		return repositoryPath;
	}
	public String getSelFilter() {
		return selFilter;
	}
	public boolean isActive() {
		return active;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	public void setBandwidth(int bandwidth) {
		this.bandwidth = bandwidth;
	}
	public void setDaysForDeleteRetention(int daysForDeleteRetention) {
		this.daysForDeleteRetention = daysForDeleteRetention;
	}
	/**
	 * This is the only setter that changes diskQuota: the byte count is parsed from the text here,
	 * so the two fields stay in step.
	 */
	public void setDiskQuotaString(String diskQuotaString) {
		this.diskQuotaString = diskQuotaString;
		this.diskQuota = GenericUtils.parseSize(diskQuotaString);
	}
	public void setDiskUsed(long diskUsed) {
		this.diskUsed = diskUsed;
	}
		
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
	public void setLogin(String login) {
		this.login = login;
	}
	public void setNumVersionsToKeep(int numVersionsToKeep) {
		this.numVersionsToKeep = numVersionsToKeep;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public void setProfileCount(int profileCount) {
		this.profileCount = profileCount;
	}
	public void setRepositoryPath(String repositoryPath) {
		this.repositoryPath = repositoryPath;
	}	
	public void setSelFilter(String string) {
		this.selFilter = string;
	}
}
