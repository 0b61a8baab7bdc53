/*
 * Turns one pipe-delimited access-log line into typed fields and turns those fields back into
 * display text: dates, a run duration, a byte size and an HTML status icon for errors. inflate
 * parses the line with DelimitedString and fills defaults for trailing fields that older lines
 * lack. printLog writes the same eleven fields back in the same order, so a parsed line can be
 * written out again. userEmail is not part of the line and only arrives through its setter.
 */
package com.velronia.syncrify.bean;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.DelimitedString;
import com.velronia.commons.util.GenericUtils;

public class AccessLogHolderBean {
	/**
	 * Stored as csvFileName when no error-file token is present or printLog finds it blank;
	 * getErrorImage then shows the red icon with no link.
	 */
	protected static final String NOT_AVAILABLE = "NA";
	
	protected String clientIP;
	protected String clientVersion;
	protected String csvFileName;
	protected int currentInstanceNumber;
	protected long endTime;
	protected int jobNumber;
	protected String profileName;
	protected long startTime;
	protected long totalBytesTransferred;
	/**
	 * Set to -2 by inflate when the tenth token is missing or not numeric, and any negative value
	 * makes getErrorImage choose the gray icon.
	 */
	protected int totalErrors;
	protected int totalFiles;
	/**
	 * Neither inflate nor printLog touches this field; it is only sent as the uid parameter of the
	 * error-report link.
	 */
	protected String userEmail;
	
	public AccessLogHolderBean() { super(); }
	
	/**
	 * Accepts a line and parses it to populate values in this class
	 * 
	 * @param line
	 * @throws InvalidInputException
	 */
	public AccessLogHolderBean(String line) throws InvalidInputException {
		// Any parse problem reaches the caller as InvalidInputException, so a bean built this way
		// always has at least the seven required fields.
		inflate(line);
	}
	
	/**
	 * Null becomes an empty string here, while inflate itself fills "Unknown" when the token is
	 * absent.
	 */
	public String getClientIP() {
		if (clientIP == null)
			return "";
		else
			return clientIP;
	}
	
	public String getClientVersion() {
		if (clientVersion == null)
			return "";
		else
			return clientVersion;
	}
	
	public String getCsvFileName() { return csvFileName; }
	
	public int getCurrentInstanceNumber() { return currentInstanceNumber; }
	
	public long getEndTime() { return endTime; }
	
	/**
	 * Zero or a negative value counts as never set, so it is shown as "Never" and not passed to
	 * the date formatter.
	 */
	public String getEndTimeString() {
		if (endTime <=0)
			return "Never";
		else
			return GenericUtils.formatDate(endTime);
	}

	/**
	 * There are three cases: zero errors gives green, a positive count gives red, and a negative
	 * count gives gray. For example, 3 errors with csvFileName "NA" gives the red icon without a
	 * link, while 3 errors with a real file name wraps the icon in a link to the reports page.
	 */
	public String getErrorImage() {
		if (totalErrors == 0)
			return "<img src='images/bullgreen.gif' title='No errors occurred during backup'>";
			
		if (totalErrors > 0) {
			if (csvFileName == null || csvFileName.endsWith(NOT_AVAILABLE))
				return "<img src='images/bullred.gif' title='One or more errors occurred. " +
					"Actual errors are not available' border='0'>";
			// Each parameter is URL-encoded so names with spaces or '&' cannot break the query
			// string.
			return "<a href='app?operation=reports&errf=" + urlEncode(csvFileName) + "&profile=" + urlEncode(profileName) +
				"&uid=" + urlEncode(userEmail) +
				"'onclick=\"return hs.htmlExpand(this, { objectType: 'iframe'})\">" +
			"<img src='images/bullred.gif' title='One or more errors occurred. Click for details' border='0'></a>";
		}
		
		return "<img src='images/bullgray.gif' title='An older client is used to run this backup. " +
		"You must use a client newer than build 627 to see this information'>";
	}
	
	/**
	 * String.valueOf turns null into the text "null" rather than throwing, and UTF-8 is required
	 * on every Java platform, so the checked exception is only wrapped.
	 */
	private static String urlEncode(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public int getJobNumber() { return jobNumber; }
	
	 
	public String getProfileName() {
		if (profileName == null)
			return "N/A";
		return profileName;
	}

	/**
	 * Both times must be positive; the duration is their difference in milliseconds, so start 1000
	 * and end 61000 format 60000 ms.
	 */
	public String getRanFor() {
		if (endTime <= 0 || startTime <= 0)
			return "N/A";
		return GenericUtils.formatDuration(endTime - startTime);
	}
	
	public long getStartTime() { return startTime; }

	public String getStartTimeString() {
		if (startTime <=0)
			return "Never";
		else
			return GenericUtils.formatDate(startTime);
	}

	public long getTotalBytesTransferred() { return totalBytesTransferred; }

	public String getTotalBytesTransferredString() {
		return GenericUtils.formatBytes(totalBytesTransferred);
	}
	
	public int getTotalErrors() { return totalErrors; }	
	
	public int getTotalFiles() { return totalFiles; }
	
	public String getUserEmail() { return userEmail; }

	/**
	 * Tokens 0-6 are required: start, end, instance, job, files, bytes and profile. Tokens 7-10
	 * are optional. A seven-token line yields clientVersion "522", clientIP "Unknown", totalErrors
	 * -2 and csvFileName "NA".
	 */
	protected void inflate(String line) throws InvalidInputException {
		DelimitedString ds = new DelimitedString(line, "|");
		if (ds.countTokens() < 7)
			throw new InvalidInputException("Invalid log line provided.");
		try {
			startTime = Long.parseLong(ds.getToken(0));
			endTime = Long.parseLong(ds.getToken(1));
			currentInstanceNumber = Integer.parseInt(ds.getToken(2));
			jobNumber = Integer.parseInt(ds.getToken(3));
			totalFiles = Integer.parseInt(ds.getToken(4));
			totalBytesTransferred = Long.parseLong(ds.getToken(5));
			profileName = ds.getToken(6);
			
			if (ds.countTokens() >= 8)
				clientVersion = ds.getToken(7);
			else
				clientVersion = "522";
			
			if (ds.countTokens() >= 9)
				clientIP = ds.getToken(8);
			else
				clientIP = "Unknown";
			
			// Checking isNumber first means a non-numeric token gives -2 instead of making
			// parseInt throw.
			if (ds.countTokens() >= 10 && GenericUtils.isNumber(ds.getToken(9)))
				totalErrors = Integer.parseInt(ds.getToken(9));
			else
				totalErrors = -2;
			
			if (ds.countTokens() >= 11)
				csvFileName = ds.getToken(10);
			else
				csvFileName = NOT_AVAILABLE;
			
		} catch (Throwable e) {
			// Catching Throwable wraps every parse failure, such as a NumberFormatException, into
			// the one checked exception and keeps its message.
			throw new InvalidInputException("Invalid log line provided. " + e.getMessage());
		}
	}

	/**
	 * Writes the fields in the order inflate reads them; StringBuffer.append writes a null string
	 * as "null".
	 */
	public String printLog() {
		// This replaces the field itself, not just the output, so later calls to getErrorImage
		// also see "NA".
		if (csvFileName == null || csvFileName.trim().length() == 0)
			csvFileName = NOT_AVAILABLE;
		
		StringBuffer sb = new StringBuffer();
		sb.append(startTime);
		sb.append("|");
		sb.append(endTime);
		sb.append("|");
		sb.append(currentInstanceNumber);
		sb.append("|");
		sb.append(jobNumber);
		sb.append("|");
		sb.append(totalFiles);
		sb.append("|");
		sb.append(totalBytesTransferred);
		sb.append("|");
		sb.append(profileName);
		sb.append("|");
		sb.append(clientVersion);
		sb.append("|");
		sb.append(clientIP);
		sb.append("|");
		sb.append(totalErrors);
		sb.append("|");
		sb.append(csvFileName);
		return sb.toString();
	}
	
	public void setClientIP(String clientIP) { this.clientIP = clientIP; }
	public void setClientVersion(String clientVersion) { this.clientVersion = clientVersion; }
	public void setCsvFileName(String csvFileName) { this.csvFileName = csvFileName; }
	public void setCurrentInstanceNumber(int currentInstanceNumber) { this.currentInstanceNumber = currentInstanceNumber; }
	public void setEndTime(long endTime) { this.endTime = endTime; }
	public void setJobNumber(int jobNumber) { this.jobNumber = jobNumber; }
	public void setProfileName(String profileName) { this.profileName = profileName; }
	public void setStartTime(long startTime) { this.startTime = startTime;	}
	public void setTotalBytesTransferred(long totalBytesTransferred) {
		this.totalBytesTransferred = totalBytesTransferred;
	}
	public void setTotalErrors(int totalErrors) { this.totalErrors = totalErrors; }
	public void setTotalFiles(int totalFiles) { this.totalFiles = totalFiles; }
	public void setUserEmail(String userEmail) { this.userEmail = userEmail; }
}
