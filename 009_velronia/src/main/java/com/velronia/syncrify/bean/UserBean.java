package com.velronia.syncrify.bean;

import com.velronia.commons.net.mail.EmailValidator;
import com.velronia.commons.util.GenericUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UserBean {

	private String login; // Account name for signing in
	private String fullName; // Actual name of the user (may be the same as the
	// account name)
	private String repositoryPath; // Path where files are physically stored on
	// the server
	private int profileCount; // # of profiles associated with this user
	private int numVersionsToKeep; // number of maximum copies of the file to
	// keep in the repository (different versions)
	private long diskQuota; // max size of disk space allotted to this user. 0
	// will create an unlimited quota
	private String diskQuotaString;
	private long diskUsed; // Total amount of disk space used by this user
	private int daysForDeleteRetention; // number of days to keep files marked
	// for deletion
	private String password;
	private boolean active;
	private String selFilter;
	private int bandwidth;
	private String reportRecipient; // Recipient of backup reports

	public int getBandwidth() {
		return this.bandwidth;
	}

	public int getDaysForDeleteRetention() {
		return this.daysForDeleteRetention;
	}

	public long getDiskQuota() {
		return this.diskQuota;
	}
	
	public String getDiskQuotaString() {
		return this.diskQuotaString;
	}


	public long getDiskUsed() {
		return this.diskUsed;
	}

	/**
	 * A quota of 0 or less means unlimited; usage above 90 percent or above the quota is shown in
	 * red.
	 */
	public String getFormattedDiskUsage() {

		if (getDiskQuota() <= 0)
			return new StringBuilder().append(GenericUtils.formatFileSize(diskUsed)).append(" / Unlimited").toString();
		// Integer division rounds down, e.g. 950 used of 1000 gives 95 percent; diskUsed*100 could
		// overflow only for usage near Long.MAX_VALUE/100.
		int percent = (int) ((diskUsed * 100) / getDiskQuota());
		String s = GenericUtils.formatFileSize(diskUsed) + " / " + GenericUtils.formatFileSize(getDiskQuota());

		if (diskUsed > getDiskQuota() || percent > 90)
			s = "<font color='red'><b>" + s + "</b></font>";
		return s;
	}

	/**
	 * For email logins the visible text is the login and the tooltip holds the name; otherwise
	 * they are swapped. Both values are HTML escaped.
	 */
	public String getFormattedLogin() {
		if (EmailValidator.isEmail(login))
			return new StringBuilder("<abbr title='Name: ").append(escapeHtml(fullName)).append("'>").append(escapeHtml(login)).append("</abbr>").toString();
		return new StringBuilder("<abbr title='Login: ").append(escapeHtml(login)).append("'>").append(escapeHtml(fullName)).append("</abbr>").toString();
	}

	// Escapes characters with a meaning in HTML; null stays null
	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			// Single quotes must be escaped because the title attribute above is delimited by
			// single quotes.
			case '\'': sb.append("&#39;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	public String getFullName() {
		return this.fullName;
	}

	public String getLogin() {
		return this.login;
	}
	
	/**
	 * Encodes the login for use in a URL; UTF-8 is always supported, so the fallback is not
	 * reached in practice.
	 */
	public String getLoginEncoded() {
		try {
			return URLEncoder.encode(login, "UTF-8") ; 
		} catch (UnsupportedEncodingException e) {
			return login;
		}
	}

	public int getNumVersionsToKeep() {
		return this.numVersionsToKeep;
	}

	public String getPassword() {
		return this.password;
	}

	public int getProfileCount() {
		return this.profileCount;
	}

	public String getReportRecipient() {
		return reportRecipient;
	}

	public String getRepositoryPath() {
		return this.repositoryPath;
	}

	public String getSelFilter() {
		return this.selFilter;
	}

	public boolean isActive() {
		return this.active;
	}

	public void setActive(final boolean active) {
		this.active = active;
	}

	public void setBandwidth(int bandwidth) {
		this.bandwidth = bandwidth;
	}

	public void setDaysForDeleteRetention(final int daysForDeleteRetention) {
		this.daysForDeleteRetention = daysForDeleteRetention;
	}

	/**
	 * Setting the text also replaces the numeric quota with the value parsed from it.
	 */
	public void setDiskQuotaString(final String diskQuotaString) {
		this.diskQuotaString = diskQuotaString;
		diskQuota = GenericUtils.parseDiskSize(diskQuotaString);
	}

	public void setDiskUsed(final long diskUsed) {
		this.diskUsed = diskUsed;
	}

	public void setFullName(final String fullName) {
		this.fullName = fullName;
	}

	public void setLogin(final String login) {
		this.login = login;
	}

	public void setNumVersionsToKeep(final int numVersionsToKeep) {
		this.numVersionsToKeep = numVersionsToKeep;
	}

	public void setPassword(final String password) {
		this.password = password;
	}

	public void setProfileCount(final int profileCount) {
		this.profileCount = profileCount;
	}

	public void setReportRecipient(String reportRecipient) {
		this.reportRecipient = reportRecipient;
	}

	public void setRepositoryPath(final String repositoryPath) {
		this.repositoryPath = repositoryPath;
	}

	public void setSelFilter(final String selFilter) {
		this.selFilter = selFilter;
	}
}
