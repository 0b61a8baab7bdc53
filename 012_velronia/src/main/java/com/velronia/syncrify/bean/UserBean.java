package com.velronia.syncrify.bean;

import com.velronia.commons.net.mail.SmtpMailer;
import com.velronia.commons.util.FormatUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * This class is used in conjunction with JSPs to pass User related information to JSP screens. It also facilitate conversions
 * of values to their appropriate format.
 */
public class UserBean {
	private boolean 	active;				// Whether the user is active or not
	private int 		bandwidth;			// The bandwidth that a user would be allowed use 
	private int			daysForDeleteRetention; // The number of days to keep deleted files
	private long		diskQuota;  
	/**
	 * Setting this string also parses it into diskQuota, so the two values stay consistent only
	 * through setDiskQuotaString.
	 */
	private String		diskQuotaString;  	// The maximum disk space that a user may have. 0 or less implies that there is unlimited disk quota
	private long		diskUsed; 			// Amount of disk used
	private String		fullName;
	private String		login;
	private int 		numVersionsToKeep;	// Number of versions to keep in backup
	private String 		password; 
	private int 		profileCount;		// The number of profiles that a user may have
	private String 		reportRecipient;	// The email address to send the status report to
	private String 		repositoryPath; 	// The backup folder path on disk
	private String 		selFilter; 			// The selection filter that user is generating the report on

	/**
	 * Returns the bandwidth user can use to communicate with Syncrify Server
	 * @return int
	 */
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
	 * Format disk used for displaying to user
	 */
	public String getFormattedDiskUsage() {
		if ( diskQuota <= 0 ) {
			return FormatUtil.formatSize( diskUsed) + " / " + "Unlimited";
		}
		// Highlighted in red when usage is over 90% or over quota; for example 95 of 100 used is
		// shown in red. Percent uses integer division.
		int percentUsed = (int) ( diskUsed * 100 / diskQuota );
		String used = FormatUtil.formatSize( diskUsed) + " / " + FormatUtil.formatSize( diskQuota);
		if ( diskUsed <= diskQuota && percentUsed <= 90 ) {
			return used;
		}
		return "<font color='red'><b>" + used + "</b></font>"; 
	}
	
	public String getFormattedLogin() {
		// For an email-style login, the login is shown and the full name goes in the tooltip;
		// otherwise the full name is shown with the login as tooltip. Both are HTML-escaped
		// because they end up in markup.
		if ( SmtpMailer.isValidAddress( login ) ) {
			return "<abbr title='Name: " + escapeHtml( fullName ) + "'>" + escapeHtml( login ) + "</abbr>";
		}
		return "<abbr title='Login: " + escapeHtml( login ) + "'>" + escapeHtml( fullName ) + "</abbr>";
	}
	
	/**
	 * Escapes the five characters that are significant in HTML text and attribute values. Null
	 * input returns null.
	 */
	private static String escapeHtml( String s ) {
		if ( s == null ) {
			return null;
		}
		StringBuilder sb = new StringBuilder( s.length() );
		for ( int i = 0; i < s.length(); i++ ) {
			char c = s.charAt( i );
			switch ( c ) {
				case '&': sb.append( "&amp;" ); break;
				case '<': sb.append( "&lt;" ); break;
				case '>': sb.append( "&gt;" ); break;
				case '"': sb.append( "&quot;" ); break;
				case '\'': sb.append( "&#39;" ); break;
				default: sb.append( c );
			}
		}
		return sb.toString();
	}
	
	public String getFullName() {
		return fullName;
	}
	
	
	public String getLogin() {
		return login;
	}
	
	/**
	 * UTF-8 is always supported, so the fallback to the raw login is not expected to run.
	 */
	public String getLoginEncoded() {
		try {
			return URLEncoder.encode( login, "UTF-8" );
		} catch (UnsupportedEncodingException e) {
			return login;
		}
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

	public String getReportRecipient() {
		return reportRecipient;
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

	public void setDiskQuotaString(String diskQuotaString) {
		this.diskQuotaString = diskQuotaString;
		diskQuota = FormatUtil.parseSize( diskQuotaString );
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

	public void setReportRecipient(String reportRecipient) {
		this.reportRecipient = reportRecipient;
	}

	public void setRepositoryPath(String repositoryPath) {
		this.repositoryPath = repositoryPath;
	}	

	public void setSelFilter(String selFilter) {
		this.selFilter = selFilter;
	}
}
