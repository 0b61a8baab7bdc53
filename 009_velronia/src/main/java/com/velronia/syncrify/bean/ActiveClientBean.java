/*
 * Carries one connected client's details for display and sorts clients by user ID. getUserIdOrName
 * looks the ID up through the user manager and returns an HTML abbr element. Its tooltip shows
 * whichever of email or full name is not the visible text, and every inserted value is
 * entity-escaped first.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.net.mail.EmailValidator;
import com.velronia.commons.util.GenericUtils;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;

public class ActiveClientBean implements Comparable<ActiveClientBean>{
	private String clientHostName;
	private String clientIP;
	private String clientPK;
	private long clientRunningSince;
	private String userId;
	private int clientBuildNumber;	
	private boolean administrationAllowed;
	private boolean enabled;
	
	public ActiveClientBean(){
	}
	
	// Sorts by user ID
	public int compareTo(ActiveClientBean o){
		// When either ID is null the two beans compare as equal, so a null ID is not ordered
		// relative to the others.
		if(userId == null || o.userId == null)
			return 0;
		else
			return userId.compareTo(o.userId);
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
		return GenericUtils.formatDateTime(clientRunningSince);
	}
	
	public String getUserId() {
		return userId;
	}

	/**
	 * A valid email ID is displayed with the full name in the tooltip. Any other ID is replaced by
	 * the full name, with the ID in the tooltip; for example, ID u42 displays the user's full name
	 * and titles it UserId: u42. An unknown ID is returned escaped, without markup.
	 */
	public String getUserIdOrName() {
		if(userId == null)
			return "";
		// Creates a user manager and performs one lookup on every call, so rendering a list of
		// clients costs one lookup per row.
		DefaultUserHolder item = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(userId, null);
		
		if(item == null)
			return escapeHtml(userId); // No such user; show the raw ID
		else if(EmailValidator.isValidEmail(userId))
			return "<abbr title='Full name: " + escapeHtml(item.getFullName()) + "'>" + escapeHtml(userId) + "</abbr>";
		else
			return "<abbr title='UserId: " + escapeHtml(userId) + "'>" + escapeHtml(item.getFullName()) + "</abbr>";
	}

	/**
	 * Replaces &, <, >, double and single quotes with entities, so a value cannot end the abbr
	 * element or its single-quoted title; for example, O'Neil becomes O&#39;Neil. A null value
	 * yields the text null.
	 */
	private static String escapeHtml(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	public boolean isAdministrationAllowed() {
		return administrationAllowed;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public void setAdministrationAllowed(boolean administrationAllowed) {
		this.administrationAllowed = administrationAllowed;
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
	public void setEnabled(boolean isActive) {
		this.enabled = isActive;
	}
	
	public void setUserId(String userId) {
		this.userId = userId;
	}

}
