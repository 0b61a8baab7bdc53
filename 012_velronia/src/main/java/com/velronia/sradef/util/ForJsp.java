/*
 * Static helpers for JSP pages. Dates are formatted here, while file sizes and line breaking are
 * passed straight to FormatUtil.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.FormatUtil;

import java.text.DateFormat;
import java.util.Date;

public class ForJsp {

	public static String formatDate(long dateMillis){
	    try{
	    	// Uses the FULL date style of the default locale. Any exception is printed and turned
	    	// into an empty string, so a page never fails on a date.
	    	return DateFormat.getDateInstance(DateFormat.FULL).format(new Date(dateMillis));
	    }catch(Exception e){
	    	e.printStackTrace();
	    	return "";
	    }
	}
	
	public static String formatFileSize(long fileLength){
		return FormatUtil.formatFileSize(fileLength);
	}
	
	public static String[] breakLines(String message){
		return FormatUtil.splitLines(message);
	}
	
	public static String breakLines(String message, String separator, String terminator){
		return FormatUtil.breakLines(message, separator, terminator);
	}
}
