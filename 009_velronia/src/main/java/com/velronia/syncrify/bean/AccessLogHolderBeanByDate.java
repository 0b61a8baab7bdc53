/*
 * A log record variant whose line begins with the user's email, which shifts every other field one
 * position to the right; records sort by start time. Ten tokens are required here, so client
 * version and IP are never defaulted, and only the error count and CSV name are optional.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.TokenList;

public class AccessLogHolderBeanByDate extends AccessLogHolderBean implements Comparable<AccessLogHolderBeanByDate>{
	private String reportDate;
	public AccessLogHolderBeanByDate(){}
	public AccessLogHolderBeanByDate(String inLogLine, String inUserEmail) throws InvalidInputException{
		
		// Parses with the base layout, which has no leading email token, and then takes the email
		// from the argument instead.
		super.inflate(inLogLine);
		super.setUserEmail(inUserEmail);
	}

	public AccessLogHolderBeanByDate(String inLogLine) throws InvalidInputException{
		inflate(inLogLine);
	}
	/**
	 * Orders records by ascending start time; equal start times compare as equal.
	 */
	public int compareTo(AccessLogHolderBeanByDate o) {
		if(startTime < o.startTime)
			return -1;
		else if (startTime == o.startTime)
			return 0;
		else
			return 1;
	}
	public String getReportDate() {
		return reportDate;
	}
	protected void inflate(String inputLine) throws InvalidInputException{
		TokenList tl = new TokenList(inputLine, "|");
		// Tokens 0 to 9 (email through client IP) are required. For example, an eleven-field line
		// takes its error count from token 10 and gets csvFileName NA.
		if(tl.size() < 10)
			throw new InvalidInputException("Invalid log line provided.");
		try{

			setUserEmail(tl.getToken(0));
			startTime =Long.parseLong(tl.getToken(1));
			endTime =Long.parseLong(tl.getToken(2));
			currentInstanceNumber =Integer.parseInt(tl.getToken(3));
			jobNumber =Integer.parseInt(tl.getToken(4));
			totalFiles =Integer.parseInt(tl.getToken(5));
			totalBytesTransferred =Long.parseLong(tl.getToken(6));
			profileName =tl.getToken(7);
			clientVersion =tl.getToken(8);
			clientIP =tl.getToken(9);

			if(tl.size() >= 11 && GenericUtils.isInteger(tl.getToken(10)))
				totalErrors =Integer.parseInt(tl.getToken(10));
			else
				totalErrors =-2;
		
			if(tl.size() >= 12)
				csvFileName =tl.getToken(11);
			else
				csvFileName =NOT_AVAILABLE;
		}catch(Throwable t) {
			throw new InvalidInputException("Invalid log line provided. " + t.getMessage());
		}
	}
	public void setReportDate(String reportDate) {
		this.reportDate = reportDate;
	}

}
