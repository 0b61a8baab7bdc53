package com.velronia.sradef.util;

import com.velronia.commons.util.GenericUtils;

import java.text.DateFormat;
import java.util.Date;

/**
 * This class aims to provide routines that can be called from a Java
 * Server Page (JSP) in a cohesive fashion. This object simply offers static
 * methods that can be called from a JSP; the JSP need not be aware of where
 * this code resides.
 * 
 */
public class ForJsp {

	/**
	 * Given a date in long format, it is converted into a date ready for 
	 * displaying on a web page.
	 */
	public static String formatDate( long dt ){
		
		StringBuffer html = new StringBuffer( 64 );
		try {
		    
			// Date only, FULL style, in the JVM's default locale; no time of day.
			html.append( java.text.DateFormat.getDateInstance(java.text.DateFormat.FULL).format(new Date(dt)));
		}
		catch (Exception e) {
			// On failure the trace is printed and an empty string is returned.
			e.printStackTrace();
		}
		
		return html.toString();
	}
	
	/**
	 * Converts the file size from bytes into higher units, if possible. 
	 * @param bytes, length of the file
	 */
	public static String formatFileSize(long bytes){
		return GenericUtils.formatFileSize(bytes);
	}
	
	public static String[] breakLines( String text ){
		return GenericUtils.splitLines(text);
	}
	
	/**
	 * Shares its name with the one-argument form, but this overload returns one string rather than
	 * an array.
	 */
	public static String breakLines( String tokenString, String tokens, String inject ){
		return GenericUtils.appendAfterEachToken(tokenString, tokens, inject);
	}
	
}
