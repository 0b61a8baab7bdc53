package com.velronia.ajaxfe.netutil;

import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;

import javax.servlet.http.HttpServletRequest;

/**
 * Writes one audit line per user action: client IP, session id, role, action name, then misc,
 * separated by spaces.
 */
public final class ActivityLogger {

	// Only instance
	private static ActivityLogger instance = null;
	
	private RegexUtil contextProvider = null;
	private NewCustomerHolder userInfo = null;
		
	private ActivityLogger() {};
	
	/**
	 * Returns the only instance of this class
	 */
	public static ActivityLogger getInstance() {
		if (instance == null)
			instance = new ActivityLogger();
		return instance;
	}
	
	
	/**
	 * Logs activities
	 * @param req HttpServletRequest of the calling method. This is needed to figure out session id and remote IP
	 * @param action One of the following codes for the various user activities
	 * 	 
	 * LOGIN = 1
	 * LOGOUT = 2
	 * FILE_LIST = 3
	 * DELETE_FILE = 4
	 * RENAME_FILE = 5
	 * COPY_FILE = 6
	 * PASTE_FILE = 7
	 * CUT_FILE = 8
	 * ZIP_FILE = 9
	 * UNZIP_FILE = 10
	 * DOWNLOAD = 11
	 * UPLOAD = 12
	 * SESSION_TIMEOUT = 13
	 * USER_ERROR = 14
	 * FOLDER_LIST = 15
	 * NEW_FOLDER = 16
	 * PUBLINK_INVALID = 17
	 * PUBLINK_UPLOAD = 18
	 * PUBLINK_DNLOAD = 19
	 * UPLOADING_FILE = 20 (not logged)
	 * @param misc Any additional information about the action.
	 */
	public final void logAction(HttpServletRequest req, int action, String misc) {
		String s;
		// Unknown codes are logged as ERROR instead of failing the call.
		switch (action) {	
		case 1: s = "LOGIN"; break;
		case 2: s = "LOGOUT"; break;
		case 3: s = "FILE_LIST"; break;
		case 4: s = "DELETE_FILE"; break;
		case 5: s = "RENAME_FILE"; break;
		case 6: s = "COPY_FILE"; break;
		case 7: s = "PASTE_FILE"; break;
		case 8: s = "CUT_FILE"; break;
		case 9: s = "ZIP_FILE"; break;
		case 10: s = "UNZIP_FILE"; break;
		case 11: s = "DOWNLOAD"; break;
		case 12: s = "UPLOAD"; break;
		case 13: s = "SESSION_TIMEOUT"; break;
		case 14: s = "USER_ERROR"; break;
		case 15: s = "FOLDER_LIST"; break;
		case 16: s = "NEW_FOLDER"; break;
		case 17: s = "PUBLINK_INVALID"; break;
		case 18: s = "PUBLINK_UPLOAD"; break;
		case 19: s = "PUBLINK_DNLOAD"; break;
		case 20: s = "UPLOADING_FILE"; break;
		
		default: s = "ERROR";
		}
		// SESSION_TIMEOUT and PUBLINK_INVALID are both 15 characters, so every known action name
		// fits this width and the action column lines up.
		s = GenericUtils.padRight(s, 15, ' ');
		
		// Find the role associated with this user.
		String role = null;
		// Without a context provider the role is "-", so the line keeps its field count.
		if (contextProvider != null )
			role = contextProvider.getWorkerInfo(req);
		else
			role = "-";
		
		/*
		 * Find the client IP address. 
		 */
		String lip = "";
		
		// The forwarded header is used only when the system property is exactly "true". Any other
		// value, or no value, logs the socket peer address.
		if (System.getProperty("UseForwardedIPForLogging", "false").equals("true") == false) {
			lip = req.getRemoteAddr();
		} else {
			
			String str = req.getHeader("x-forwarded-for");
			// An absent or empty header falls back to the peer address.
			if (str != null && str.length() != 0)  {
				// The whole header is logged, so a list of several proxy addresses appears in
				// full, not just the first one.
				lip = GenericUtils.collapseWhitespace(str, true);
			} else {
				lip = req.getRemoteAddr();
			}
		}
		
		// Code 20 is named above but never written. getSession() creates a session if the request
		// has none, so the id is never missing.
		if (action != 20)
			LoggingFW.log(LoggingFW.DEBUG, "Auditor", lip + " " + req.getSession().getId() + " " + role + " " + s + " " + misc);
	}
	

	/**
	 * Sets the context provider
	 */
	public final void setContextProvider(RegexUtil ctx) {
		this.contextProvider = ctx;
	}
	
}
