/*
 * Writes one audit line per request to the "Auditor" log at DEBUG level. A lazily created shared
 * instance turns a numeric activity code into a fixed label and hands it to FormatUtil.pad with
 * width 15 and a space. It names the user through a resolver that setSessionResolver must supply
 * beforehand, and takes the client address from the forwarded header or from the socket, depending
 * on a system property.
 */
package com.velronia.ajaxfe.audit;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.util.FormatUtil;
import com.velronia.commons.util.logging.LoggingFW;

import javax.servlet.http.HttpServletRequest;

/**
 * Basic audit logging
 *
 */
public final class ActivityLogger {

	private static ActivityLogger instance;
	/**
	 * Stays null until setSessionResolver is called; while null, every line logs the user as "-".
	 */
	private RegexUtil sessionResolver = null;

	@SuppressWarnings("unused")
	private AuditUserInfo userInfo = null;

	private ActivityLogger() {
	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static ActivityLogger getInstance() {
		if ( instance == null ) {
			instance = new ActivityLogger();
		}
		return instance;
	}

	public final void logAccess(HttpServletRequest req, int activityType, String action) {
		String activity;
		// Codes 1 to 20 each map to one label, and any other value, including 0 or a negative,
		// becomes ERROR; for example, 12 gives UPLOAD.
		switch (activityType) {
		case 3:
			activity = "FILE_LIST";
			break;
		case 1:
			activity = "LOGIN";
			break;
		case 2:
			activity = "LOGOUT";
			break;
		case 4:
			activity = "DELETE_FILE";
			break;
		case 5:
			activity = "RENAME_FILE";
			break;
		case 6:
			activity = "COPY_FILE";
			break;
		case 7:
			activity = "PASTE_FILE";
			break;
		case 8:
			activity = "CUT_FILE";
			break;
		case 9:
			activity = "ZIP_FILE";
			break;
		case 10:
			activity = "UNZIP_FILE";
			break;
		case 11:
			activity = "DOWNLOAD";
			break;
		case 12:
			activity = "UPLOAD";
			break;
		case 13:
			activity = "SESSION_TIMEOUT";
			break;
		case 14:
			activity = "USER_ERROR";
			break;
		case 15:
			activity = "FOLDER_LIST";
			break;
		case 16:
			activity = "NEW_FOLDER";
			break;
		case 17:
			activity = "PUBLINK_INVALID";
			break;
		case 18:
			activity = "PUBLINK_UPLOAD";
			break;
		case 19:
			activity = "PUBLINK_DNLOAD";
			break;
		case 20:
			activity = "UPLOADING_FILE";
			break;
		default:
			activity = "ERROR";
			break;
		}
		activity = FormatUtil.pad(activity, 15, ' ');

		String user = "-";
		if ( sessionResolver != null ) {
			user = sessionResolver.getWorkerInfo(req);
		}

		String addr = ""; // client address
		// Read on every call, so changing the property takes effect on the next line; any value
		// but the exact string "true" uses the socket address.
		String useForwardedIP = System.getProperty("UseForwardedIPForLogging", "false");
		if ( useForwardedIP.equals("true")) {
			addr = req.getHeader("x-forwarded-for");
			// A missing or empty header falls back to the socket address rather than logging a
			// blank.
			if ( addr == null || addr.length() == 0 ) {
				addr = req.getRemoteAddr();
			} else {
				addr = FormatUtil.extractClientAddress(addr, true);
			}
		} else {
			addr = req.getRemoteAddr();
		}

		// Code 20 is still resolved and formatted but never written.
		if ( activityType != 20 ) { // we will not log detail progress of file uploading
			// Fields are joined by single spaces as address, session id, user, activity, action;
			// getSession() creates a session if the request has none.
			LoggingFW.log(LoggingFW.DEBUG, "Auditor",
					addr + " " + req.getSession().getId() + " " + user + " " + activity + " " + action);
		}
	}

	public final void setSessionResolver(RegexUtil sessionResolver) {
		this.sessionResolver = sessionResolver;
	}
}
