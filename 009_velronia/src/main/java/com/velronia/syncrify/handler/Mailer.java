package com.velronia.syncrify.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailValidator;
import com.velronia.commons.util.GenericUtils;
import com.velronia.crypto.Base64Codec;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.sradef.util.LoginAttemptTracker;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;
import java.util.ArrayList;

/**
 * Sends emails over HTTP on behalf of authenticated users. When none of the
 * email parameters are supplied, a test email is sent to the admin, provided
 * the worker's level is above zero.
 *
 */
public class Mailer extends AbstractPageHandler {

	/**
	 * Static, so the 10-second test-email throttle applies across every Mailer instance, not per
	 * request.
	 */
	private static long lastTestEmailTime = 0;
	private static String lastTestResult;

	/**
	 * Always returns true; each path writes its own reply. The test-email path needs uid, pwd, rc,
	 * body and subject all absent; at and atfn are not checked there.
	 */
	public boolean handle() {

		String uid 			= request.getParameter("uid");
		String pwd 			= request.getParameter("pwd");
		String recipient 	= request.getParameter("rc");
		String body 		= request.getParameter("body");
		String subject 		= request.getParameter("subject");
		String attachment 	= request.getParameter("at");
		String attFileName 	= request.getParameter("atfn");

		// No params means it's a test email request
		if ( uid == null && pwd == null && recipient == null && body == null && subject == null ) {

			LoggingFW.log(10000, "Mailer", "Worker level: " + worker.getLevel());
			// The level is logged before this check, so a refused test request still shows the
			// level in the log.
			if ( worker.getLevel() > 0 ) {
				sendTestEmail();
			} else {
				displayText("Not authorized");
			}
			return true;
		}
		
		/* Following code is for sending an email over HTTP.  */

		if (LoginAttemptTracker.getInstance().isBlocked(request, uid, pwd)) {
			LoggingFW.log(30000, this, "User: " + uid
					+ " is blocked from sending emails due to several incorrect login attempts.");
			displayText("Not authorized");
			return true;
		}

		LoggingFW.log(10000, "Mailer", "Request received to send email from " + request.getRemoteAddr());
		/* +---------------------------------------------------------------------------------+
		 * |			Process the request														|
		 * +---------------------------------------------------------------------------------+ */

		boolean isMessageFromServer = (uid.trim().hashCode() + "_" + subject.trim().hashCode()).equals(pwd.trim());

		// The request passes either as a server message or with credentials valid in the user
		// store. Only a failed store check is recorded as a failed login attempt.
		UserManager usm = UserManagerFactory.getInstance().createUserManager();
		if ( !(isMessageFromServer == true || usm.isUserValid(uid, pwd, null)) ) {

			LoggingFW.log(30000, this, "Email sent from an invalid user. Will get ignored. UID: " + uid);
			LoginAttemptTracker.getInstance().recordAttempt(request, uid, pwd, false);
			displayText("Not authorized");
			return true;
		}

		// Unless allowOTSE is set, only clients sending the expected user agent signature may send email over HTTP

		String userAgent = getUserAgent();
		// The expected user-agent prefix is stored shifted and restored at run time. The check
		// below is a prefix match only.
		String uas = GenericUtils.shiftCharsForward("smdhkBxehqbmxR");

		// When allowOTSE is true, the user-agent check is skipped entirely.
		boolean bAllowOTSE = AppConfig.getInstance().getBooleanValue("allowOTSE");
		if ( bAllowOTSE == false && !userAgent.startsWith(uas) ) {

			LoggingFW.log(40000, this, "Unable to send email message from generic client. "
					+ "Request received from " + request.getRemoteAddr()
					+ ", user: " + uid
					+ ", UA: [" + GenericUtils.decrementChars(userAgent) + "]");

			displayText("Error - Cannot send email");
			return true;
		}

		// Server messages are not recorded as logins, so only real credential checks count as
		// attempts.
		if (!isMessageFromServer) {
			LoginAttemptTracker.getInstance().recordAttempt(request, uid, pwd, true);
		}
		EmailValidator eValidator = getMailer( AppConfig.getInstance().getStringValue("adminEmailSender", "Syncrify Backup"));
		
		try {
			// The log shows uid when rc is absent, but the actual recipient is resolved below and
			// may differ.
			LoggingFW.log(10000, "Mailer", "Sending email to: " + (recipient == null ? uid : recipient) + ". Subject = " + subject);

			// If recipient is not specified then use the user's report recipient. 
			// That's the email we will be sending to. 
			if ( recipient == null || recipient.isEmpty() ) {
				// The lookup is by uid alone, with null in place of a password.
				DefaultUserHolder defaultUserHolder = usm.fetchUserHolder(uid, null); 
				if ( defaultUserHolder != null )
					recipient = defaultUserHolder.getReportRecipient();
			}

			// If recipient is still empty, just use uid
			// If it does not have a domain, tack on the domain of the admin email
			recipient = recipient == null || recipient.isEmpty() ? uid : recipient;
			// The admin domain is appended only when the normalized form is empty. A non-empty
			// result leaves the recipient as given.
			if ( EmailValidator.normalize(recipient).isEmpty() ) {
				recipient = recipient + "@" + EmailValidator.normalize(AppConfig.getInstance().getStringValue("adminEmail")); 
			}

			if ( attachment != null && attachment.length() > 0 ) {

				// The attachment arrives Base64-encoded in "at" and is written under the atfn
				// name, so the mail carries that file name. If send throws, the delete below is
				// skipped.
				File file = TempFileManager.getInstance().createTmpFileNamed(attFileName, false);
				GenericUtils.writeBytes( file, Base64Codec.decode(attachment.toCharArray()) );
				ArrayList<String> attList = new ArrayList<String>();
				attList.add(file.getAbsolutePath());
				eValidator.send(recipient, "", "", subject, body, false, attList);
				file.delete();
			} else {
				eValidator.send(recipient, "", "", subject, body );
			}
			displayText("Ok");

		} catch ( VelroniaException e) {
			LoggingFW.log(40000, this, "Unable to send email. Error: " + e.getMessage());
			displayText("Error - " + e.getMessage());
		}

		return true;
	}
	
	/**
	 * Sends at most once per 10 seconds. A request 4 s after the last attempt gets the stored
	 * result and sends nothing.
	 */
	private synchronized void sendTestEmail() {
		
		// Allow at most one test email every 10 seconds; requests in between get the last result.
		
		if ( System.currentTimeMillis() - lastTestEmailTime < ( 10 * 1000 ) ) {
			request.setAttribute("pageContents", lastTestResult);
			dispatchToJsp("TipPage.jsp");
			return;
		}
		// The time is stamped before sending, so a slow or failed send still blocks retries for 10
		// seconds.
		lastTestEmailTime = System.currentTimeMillis();
		LoggingFW.log(10000, "Mailer", "Sending test email. Request received from " + request.getRemoteAddr());
		EmailValidator eValidator = getMailer( AppConfig.getInstance().getStringValue("adminEmailSender", "Syncrify Backup"));
		String adminEmail = AppConfig.getInstance().getStringValue("adminEmail");
		try {
			LoggingFW.log(20000, this, "Sending a test email to admin (" + adminEmail + ")");
			eValidator.send(adminEmail, "", "", "Test email from Syncrify server", "This is a test email sent from Syncrify server. Request received from " + request.getRemoteAddr());
			lastTestResult = "Test email sent successfully sent to <b>" + adminEmail + "</b>"; 
			request.setAttribute("pageContents", lastTestResult);
			dispatchToJsp("TipPage.jsp");
		} catch (Throwable t) {
			
			// Throwable is caught so the admin always gets a page. The failure text becomes the
			// reply for the next 10 seconds.
			LoggingFW.log(40000, this, "Unable to send email. Error: " + t.getMessage());
			lastTestResult = "Unable to send a test email to " + adminEmail + ". Error: " + t.getMessage(); 
			request.setAttribute("pageContents", lastTestResult);
			dispatchToJsp("TipPage.jsp");
		} 
	}
}
