/*
 * Pairs an administrator's user id with that user's IP restriction text, both stored as given.
 */
package com.velronia.syncrify.bean;

public class AdminUserBean {
	private String userId;
	private String ipRestrictions;
	
	public AdminUserBean() { }
	public String getIpRestrictions() { return ipRestrictions; }
	public String getUserId() { return userId; }
	public void setIpRestrictions(String ipRestrictions) { this.ipRestrictions = ipRestrictions; }
	public void setUserId(String userId) { this.userId = userId; }
}
