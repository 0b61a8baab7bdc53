package com.velronia.syncrify.bean;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.DelimitedString;
import com.velronia.commons.util.GenericUtils;

/**
 * Log entry whose line starts with the user email. Entries are ordered by start time.
 */
public class AccessLogHolderBeanByDate extends AccessLogHolderBean implements Comparable {
	private String reportDate;
	
	public AccessLogHolderBeanByDate() { super(); }

	/**
	 * Accepts a line and parses it to populate values in this class
	 * 
	 * @param line
	 * @throws InvalidInputException
	 */
	public AccessLogHolderBeanByDate(String line) throws InvalidInputException {
		super();
		// Dispatches to the overriding inflate, which expects the email as token 0.
		inflate(line);
	}

	/**
	 * Accepts log entry as well as user email and parses it to populate values in this class
	 * 
	 * @param line
	 * @param email
	 * @throws InvalidInputException
	 */
	public AccessLogHolderBeanByDate(String line, String email) throws InvalidInputException {
		super();
		// super.inflate parses the plain layout without an email, so the email comes from the
		// argument.
		super.inflate(line);
		setUserEmail(email);
	}
	
	/**
	 * Orders by startTime only. Equal start times compare as 0.
	 */
	public int compareTo(AccessLogHolderBeanByDate other) {
		if (this.startTime < other.startTime)
			return -1;
		
		if (this.startTime == other.startTime)
			return 0;
		
		return 1;
	}

	public String getReportDate() { return reportDate; }

	/* The line starts with the user email, followed by the fields of a regular log line */
	@Override
	protected void inflate(String line) throws InvalidInputException {
		DelimitedString ds = new DelimitedString(line, "|");
		// Needs at least 10 tokens: email, the seven base fields, client version and IP. Version
		// and IP have no defaults here, and every later token is shifted by one.
		if (ds.countTokens() < 10)
			throw new InvalidInputException("Invalid log line provided.");
		try {
			setUserEmail(ds.getToken(0));
			startTime = Long.parseLong(ds.getToken(1));
			endTime = Long.parseLong(ds.getToken(2));
			currentInstanceNumber = Integer.parseInt(ds.getToken(3));
			jobNumber = Integer.parseInt(ds.getToken(4));
			totalFiles = Integer.parseInt(ds.getToken(5));
			totalBytesTransferred = Long.parseLong(ds.getToken(6));
			profileName = ds.getToken(7);
			clientVersion = ds.getToken(8);
			clientIP = ds.getToken(9);
			
			if (ds.countTokens() >= 11 && GenericUtils.isNumber(ds.getToken(10)))
				totalErrors = Integer.parseInt(ds.getToken(10));
			else
				totalErrors = -2;
			
			if (ds.countTokens() >= 12)
				csvFileName = ds.getToken(11);
			else
				csvFileName = NOT_AVAILABLE;
			
		} catch (Throwable e) {
			throw new InvalidInputException("Invalid log line provided. " + e.getMessage());
		}
	}
	
	public void setReportDate(String reportDate) { this.reportDate = reportDate; }

	
	/** {@inheritDoc} */
	@Override
	public int compareTo(Object o) { return compareTo((AccessLogHolderBeanByDate) o); }

}
