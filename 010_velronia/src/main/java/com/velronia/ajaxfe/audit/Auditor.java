/*
 * Writes one audit line per user action to the logging framework at DEBUG level, under the
 * category "Auditor". Callers get the single shared instance from getInstance and call
 * setUserResolver on it first if user names are wanted; otherwise each line records "-". logAction
 * turns the numeric event code into a padded label and takes the client IP from either the
 * x-forwarded-for header or the socket address. It then joins IP, session ID, user, label and
 * subject with single spaces.
 */
package com.velronia.ajaxfe.audit;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.util.GenericUtils;

import javax.servlet.http.HttpServletRequest;

public final class Auditor
{
	// Logging codes
	public final static int EVENT_LOGIN 			= 1;
	public final static int EVENT_LOGOUT 			= 2;
	public final static int EVENT_FILE_LIST 		= 3;
	public final static int EVENT_DEL_FILE 		= 4;
	public final static int EVENT_REN_FILE 		= 5;
	public final static int EVENT_COPY_FILES 		= 6;
	public final static int EVENT_PASTE_FILE 		= 7;
	public final static int EVENT_CUT_FILE 		= 8;
	public final static int EVENT_ZIP_FILE 		= 9;
	public final static int EVENT_UNZIP_FILE 		= 10;
	public final static int EVENT_DOWNLOAD 		= 11;
	public final static int EVENT_UPLOAD 			= 12;
	public final static int EVENT_TIMEOUT 			= 13;
	public final static int EVENT_USER_ERROR 		= 14;
	public final static int EVENT_FOLDER_LIST 		= 15;
	public final static int EVENT_NEW_FOLDER 		= 16;
	public final static int EVENT_PUBLINK_INVALID 	= 17;
	public final static int EVENT_PUBLINK_UPLOAD 	= 18;
	public final static int EVENT_PUBLINK_DNLOAD 	= 19;
	/**
	 * Mapped to a label like the other codes, but logAction writes no line for this one.
	 */
	public final static int EVENT_UPLOADING_FILE 	= 20;

	// Properties
	private static Auditor instance = null;
	/**
	 * Null until setUserResolver is called; while null, logAction logs "-" as the user.
	 */
	private RegexUtil userResolver = null;
	private AuditSource auditSource = null;
	
	/**
	 * Private so that the only instance is the one getInstance hands out.
	 */
	private Auditor(){}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static Auditor getInstance()
	{
		if (instance == null)
			instance = new Auditor();

		return instance;
	}
	
	/**
	 * Logs the submitted action
	 * @param req  servlet request object
	 * @param eventCode application-level event code
	 * @param subject the object impacted on by the event
	 */
	public final void logAction(HttpServletRequest req, int eventCode, String subject)
	{
		String eventText = "";
		// Any code outside 1 to 20 falls to the default and is logged as ERROR rather than
		// rejected.
		switch (eventCode)
		{
			case EVENT_LOGIN: eventText = "LOGIN"; break;
			case EVENT_LOGOUT: eventText = "LOGOUT"; break;
			case EVENT_FILE_LIST: eventText = "FILE_LIST"; break;
			case EVENT_DEL_FILE: eventText = "DELETE_FILE"; break;
			case EVENT_REN_FILE: eventText = "RENAME_FILE"; break;
			case EVENT_COPY_FILES: eventText = "COPY_FILE"; break;
			case EVENT_PASTE_FILE: eventText = "PASTE_FILE"; break;
			case EVENT_CUT_FILE: eventText = "CUT_FILE"; break;
			case EVENT_ZIP_FILE: eventText = "ZIP_FILE"; break;
			case EVENT_UNZIP_FILE: eventText = "UNZIP_FILE"; break;
			case EVENT_DOWNLOAD: eventText = "DOWNLOAD"; break;
			case EVENT_UPLOAD: eventText = "UPLOAD"; break;
			case EVENT_TIMEOUT: eventText = "SESSION_TIMEOUT"; break;
			case EVENT_USER_ERROR: eventText = "USER_ERROR"; break;
			case EVENT_FOLDER_LIST: eventText = "FOLDER_LIST"; break;
			case EVENT_NEW_FOLDER: eventText = "NEW_FOLDER"; break;
			case EVENT_PUBLINK_INVALID: eventText = "PUBLINK_INVALID"; break;
			case EVENT_PUBLINK_UPLOAD: eventText = "PUBLINK_UPLOAD"; break;
			case EVENT_PUBLINK_DNLOAD: eventText = "PUBLINK_DNLOAD"; break;
			case EVENT_UPLOADING_FILE: eventText = "UPLOADING_FILE"; break;
			default: eventText = "ERROR";
		}
		
		// Fill the event text with empty space to match the longest entry
		eventText = GenericUtils.pad(eventText, 15, ' ');
		
		// Log the username
		String userName = "-";
		
		if (userResolver!= null)
			userName = userResolver.getWorkerInfo(req);
		
		// Log remote IP address
		String ip;
		// Forwarded addresses are used only when the JVM system property UseForwardedIPForLogging
		// is exactly "true"; any other value, or no property, means the socket address.
		if(System.getProperty("UseForwardedIPForLogging", "false").equals("true"))
		{
			ip = req.getHeader("x-forwarded-for");
			// A missing or empty header falls back to the socket address; otherwise the header
			// value goes through GenericUtils.extractIpAddress.
			if(ip == null || ip.length() == 0)
				ip = req.getRemoteAddr();
			else
				ip = GenericUtils.extractIpAddress(ip, true);
		}
		else
			ip = req.getRemoteAddr();

		// Log the session ID as well
		if (eventCode != EVENT_UPLOADING_FILE)
			LoggingFW.log(LoggingFW.DEBUG, "Auditor", ip + " " + req.getSession().getId() + " " + userName + " " + eventText + " " + subject);
	}

	/**
	 * The argument supplies getWorkerInfo for every later logAction; passing null goes back to
	 * logging "-".
	 */
	public final void setUserResolver(RegexUtil ipAddressValidator)
	{
		userResolver = ipAddressValidator;
	}
}
