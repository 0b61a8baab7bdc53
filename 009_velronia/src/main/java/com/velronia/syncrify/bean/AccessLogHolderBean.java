/*
 * Represents one pipe-delimited backup log record. inflate parses the record, the string getters
 * format its fields for display, and printLog writes it back in the same twelve-field order. Lines
 * with only seven to eleven fields are accepted, and the missing trailing fields get placeholder
 * values (-2 for the error count and the next run, NA for the CSV name) that the display getters
 * then show as unknown. User email and full name are not part of the line and are set separately.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.net.mail.EmailValidator;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.TokenList;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * It holds one line in the log file.
 * It is made of startTime|endTime|currentInstanceNumber|jobNumber|totalFiles|totalBytesTransferred|profileName|clientVersion|clientIP|totalErrors|csvFileName|nextRunAt
 * 
 */
public class AccessLogHolderBean {
	/**
	 * Placeholder for a missing or blank CSV file name; getErrorImage treats any name ending in NA
	 * as having no error file to link.
	 */
	protected static final String NOT_AVAILABLE = "NA";
	protected long startTime;
	protected long endTime;
	protected int currentInstanceNumber;
	protected int jobNumber;
	protected long totalBytesTransferred;
	protected String profileName;
	protected String clientVersion;
	protected String clientIP;
	protected String csvFileName;
	protected int totalErrors;
	protected long nextRunAt;
	protected int totalFiles;
	protected String userEmail;
	protected String usersFullName;
	

	/**
	 * Empty constructor
	 */
	public AccessLogHolderBean(){};
	/**
	 * Parses immediately, so a malformed line makes construction throw InvalidInputException
	 * instead of returning a partly filled bean.
	 */
	public AccessLogHolderBean(String inLine) throws InvalidInputException{
		inflate(inLine);
	}
	
	/**
	 * A null IP returns an empty string, so pages show a blank rather than the text null;
	 * getClientVersion follows the same rule.
	 */
	public String getClientIP() {
		if(clientIP == null)
			return "";
		return clientIP;
	}
	public String getClientVersion() {
		if(clientVersion == null)
			return "";
		return clientVersion;
	}
	public String getCsvFileName() {
		return csvFileName;
	}
	public int getCurrentInstanceNumber() {
		return currentInstanceNumber;
	}
	public long getEndTime() {
		return endTime;
	}
	/**
	 * A zero or negative time means the run never finished, so "Never" is shown instead of a
	 * formatted epoch date.
	 */
	public String getEndTimeString(){
		if(endTime <= 0)
			return "Never";
		return GenericUtils.formatDateTime(endTime);
	}
	/**
	 * Chooses one of four indicators: gray when totalErrors is negative (for example the -2 that
	 * inflate assigns to lines without an error count), green for zero, a plain red bullet when
	 * errors exist but no CSV name is known, and otherwise a red bullet linked to the reports
	 * page.
	 */
	public String getErrorImage(){
		String s = "<img src='images/bullgray.gif' title='An older client is used to run this backup. You must use a client newer than build 627 to see this information'>";
		if(totalErrors == 0)
			s = "<img src='images/bullgreen.gif' title='No errors occurred during backup'>";
		else if (totalErrors > 0) {
			// A null name, or one ending in NA (the placeholder from inflate or printLog), leaves
			// no error file to link.
			if(csvFileName == null || csvFileName.endsWith("NA"))
				s = "<img src='images/bullred.gif' title='One or more errors occurred. Actual errors are not available' border='0'>";
			else
				s = "<a href='app?operation=reports&errf=" + encodeParam(csvFileName) + "&profile=" + encodeParam(profileName) + "&uid=" + encodeParam(userEmail) + "'onclick=\"return hs.htmlExpand(this, { objectType: 'iframe'})\">" +
						"<img src='images/bullred.gif' title='One or more errors occurred. Click for details' border='0'></a>";
		
		}
		return s;
	}

	/**
	 * URL-encodes one query parameter as UTF-8 form data; a null value is encoded as the text null
	 * through String.valueOf, and an empty string is returned only if UTF-8 is reported
	 * unsupported.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
	
	public int getJobNumber() {
		return jobNumber;
	}
	public long getNextRunAt() {
		return nextRunAt;
	}
	
	public String getProfileName() {
		if(profileName == null)
			return "N/A";
		return profileName;
	}
	/**
	 * Needs both ends of the run; for example, start 1000 and end 61000 pass 60000 ms to
	 * formatDuration, while a missing time gives N/A.
	 */
	public String getRanFor() {
		if((endTime <= 0) || (startTime <= 0))
			return "N/A";
		
		return GenericUtils.formatDuration(endTime - startTime); 
	}
	public long getStartTime() {
		return startTime;
	}
	public String getStartTimeString(){
		if(startTime <= 0)
			return "Never";
		return GenericUtils.formatDateTime(startTime);
	}

	public long getTotalBytesTransferred() {
		return totalBytesTransferred;
	}
	public String getTotalBytesTransferredString() {
		return GenericUtils.formatFileSize(totalBytesTransferred);
	}
	public int getTotalErrors() {
		return totalErrors;
	}
	public int getTotalFiles() {
		return totalFiles;
	}
	public String getUserEmail() {
		return userEmail;
	}
	/**
	 * Get user email, if it is a valid email, otherwise users full name. 
	 */
	public String getUserEmailOrFullName(){
		// A null email falls back to the full name. A non-null email is returned only if it
		// validates; otherwise the full name is returned, or an empty string when that is also
		// null.
		if(userEmail == null){
			if(usersFullName == null)
				return "";
			return usersFullName;
		}
		else if(EmailValidator.isValidEmail(userEmail))
			return userEmail;
		else if(usersFullName != null)
			return usersFullName;
		else
			return "";
	}
	public String getUsersFullName() {
		return usersFullName;
	}
	
	/**
	 * Older log lines may have fewer fields; missing ones get default values
	 */
	protected void inflate(String inputLine) throws InvalidInputException{
		// Splits on the pipe character; the first seven tokens (start, end, instance, job, file
		// count, bytes, profile) are mandatory.
		TokenList tl = new TokenList(inputLine, "|");
		if(tl.size() < 7)
			throw new InvalidInputException("Invalid log line provided.");
		try{
			startTime =Long.parseLong(tl.getToken(0));
			endTime =Long.parseLong(tl.getToken(1));
			currentInstanceNumber =Integer.parseInt(tl.getToken(2));
			jobNumber =Integer.parseInt(tl.getToken(3));
			totalFiles =Integer.parseInt(tl.getToken(4));
			totalBytesTransferred =Long.parseLong(tl.getToken(5));
			profileName =tl.getToken(6);
			
			// Each optional field is read only when the line is long enough. For example, a
			// nine-field line keeps its client version and IP but gets totalErrors -2, csvFileName
			// NA and nextRunAt -2.
			if(tl.size() >= 8)
				clientVersion =tl.getToken(7);
			else
				clientVersion ="522";
			if(tl.size() >= 9)
				clientIP =tl.getToken(8);
			else
				clientIP ="Unknown";
		
			// A non-numeric error count is handled like a missing one and becomes -2 instead of
			// failing the whole parse.
			if(tl.size() >= 10 && GenericUtils.isInteger(tl.getToken(9)))
				totalErrors =Integer.parseInt(tl.getToken(9));
			else
				totalErrors =-2;
		
			if(tl.size() >= 11)
				csvFileName =tl.getToken(10);
			else
				csvFileName =NOT_AVAILABLE;
			if(tl.size() >= 12)
				nextRunAt =Long.parseLong(tl.getToken(11));
			else
				nextRunAt =-2;
		}catch(Throwable t) {
			// Any parse failure, such as a NumberFormatException on a time token, is rethrown as
			// InvalidInputException carrying the original message.
			throw new InvalidInputException("Invalid log line provided. " + t.getMessage());
		}
	}
	
	public String printLog(){
		// A blank or null CSV name is replaced with NA in the field itself before writing, so the
		// produced line always has twelve tokens that inflate can read back.
		if((csvFileName == null) || (csvFileName.trim().length() == 0))
			csvFileName = NOT_AVAILABLE;
		// The token order must match the indexes used by inflate. Null profile, version or IP
		// values are written as the text null by string concatenation.
		return String.valueOf(startTime) + "|" +
			   String.valueOf(endTime) + "|" +
			   String.valueOf(currentInstanceNumber) + "|" +
			   String.valueOf(jobNumber) + "|" +
			   String.valueOf(totalFiles) + "|" +
			   String.valueOf(totalBytesTransferred) + "|" +
			   profileName + "|" +
			   clientVersion + "|" +
			   clientIP + "|" +
			   totalErrors + "|" +
			   csvFileName + "|" +
			   nextRunAt;
			   
	}
	public void setClientIP(String clientIP) {
		this.clientIP = clientIP;
	}
	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}
	public void setCsvFileName(String csvFileName) {
		this.csvFileName = csvFileName;
	}
	public void setCurrentInstanceNumber(int currentInstanceNumber) {
		this.currentInstanceNumber = currentInstanceNumber;
	}
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	public void setJobNumber(int jobNumber) {
		this.jobNumber = jobNumber;
	}
	public void setNextRunAt(long nextRunAt) {
		this.nextRunAt = nextRunAt;
	}
	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public void setTotalBytesTransferred(long currentUsageInBytes) {
		this.totalBytesTransferred = currentUsageInBytes;
	}

	public void setTotalErrors(int totalErrors) {
		this.totalErrors = totalErrors;
	}

	public void setTotalFiles(int totalFiles) {
		this.totalFiles = totalFiles;
	}
	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}
	public void setUsersFullName(String usersFullName) {
		this.usersFullName = usersFullName;
	}
}
