package com.velronia.syncrify.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailValidator;
import com.velronia.crypto.Base64Codec;
import com.velronia.commons.util.FileLocator;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.sradef.util.LoginAttemptTracker;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;
import java.util.ArrayList;

/**
 * Request: uid, pwd
 * Reply: Text
 * 
 * Will attempt to send an email as long as the credentials (uid, pwd) are 
 * valid
 * 
 * There are two main scenarios: The first is to send a test email to the
 * administrator when the request carries no parameters. The second 
 * scenario is to send email from the client code.  
 * 
 */
public class Mailer extends AbstractPageHandler {
	/**
	 * Shared by every request. Together these fields limit test emails to one per ten seconds and
	 * remember the last outcome.
	 */
	private static long lastTestEmailTime = 0; // Last time a test email was sent out
	private static String testEmailResult;
	
	/**
	 * When uid, pwd, rc, body and subject are all absent, this is a test-email request gated by
	 * the worker's access level. Otherwise a blocked caller, bad credentials or a wrong user agent
	 * each get a text error before anything is sent.
	 */
	@Override
	public boolean handle() {
		String emailAddress = request.getParameter("uid");
		String password = request.getParameter("pwd");
		
		String recipient = request.getParameter("rc");
		String message = request.getParameter("body");
		String subject = request.getParameter("subject");
		
		// Attachments are sent using "at"
		String attachment = request.getParameter("at");
		String attachmentFileName = request.getParameter("atfn");

		// The at and atfn parameters are not part of this check, so a request that carries only an
		// attachment still counts as a test-email request.
		if (emailAddress == null && password == null && recipient == null && message == null && subject == null) {
			LoggingFW.log(LoggingFW.INFO, this, "Worker level: "+this.worker.getAccessLevel());
			
			// A test email is only sent when the worker level allows it
			if (worker.getAccessLevel() > 0) {
				sendTestEmail();
			} else {
				displayText("Not authorized");
			}
			return true;
		}

		// If too many failed attempts of this user, then declare the user as guilty until proven otherwise
		if (LoginAttemptTracker.getInstance().isBlocked(request, emailAddress, password)) {
			LoggingFW.log(LoggingFW.WARN, this, "User: "+emailAddress+" is blocked from sending emails due to several incorrect login attempts.");
			displayText("Not authorized");
			return true;
		}		

		LoggingFW.log(LoggingFW.DEBUG, "Mailer", "Request received to send email from "+request.getRemoteAddr());
		
		boolean sentFromServlet = (emailAddress.trim().hashCode()+"_"+subject.trim().hashCode()).equals(password.trim());		
		
		UserManager um = UserManagerFactory.getInstance().createUserManager();
		if (!sentFromServlet) {
			// Accept the email only if the password is the token built from uid and subject, or the credentials are valid
			boolean isValid = um.isUserValid(emailAddress, password, null);
			if (!isValid) {
				LoggingFW.log(LoggingFW.WARN, this, "Email sent from an invalid user. Will get ignored.");
				// Record the failed attempt.
				LoginAttemptTracker.getInstance().recordAttempt(request, emailAddress, password, false);
				
				displayText("Not authorized");
				return true;
			}
		}
		
		// Reject requests whose user agent does not start with the expected prefix, unless allowOTSE is set
    	String ua = getUserAgent();

    	final String myUA = GenericUtils.decode("smdhkBxehqbmxR");
      	
      	boolean allowOTSE = AppConfig.getInstance().getBooleanValue("allowOTSE");
      	
    	if (!allowOTSE && !ua.startsWith(myUA)) {
    		LoggingFW.log(LoggingFW.ERROR, this, "Unable to send email message from generic client. Request received from "+request.getRemoteAddr()+", user: "+emailAddress+", UA: ["+GenericUtils.escapeHtml(ua)+"]");				
    		displayText("Error - Cannot send email");
    		return true;
    	}    	
    	
    	// A success is recorded only after the user-agent check passes. A rejected agent therefore
    	// records nothing, even when the credentials were valid.
    	if (!sentFromServlet) {
			// Record the successful attempt.
			LoginAttemptTracker.getInstance().recordAttempt(request, emailAddress, password, true);			
    	}
				
		EmailValidator emailSender = getMailer(AppConfig.getInstance().getStringValue("adminEmailSender", "Syncrify Backup"));
		try {
			// Without rc, the mail goes back to the uid address.
			String realRecipient = recipient == null ? emailAddress : recipient;
			
			LoggingFW.log(LoggingFW.DEBUG, "Mailer", "Sending email to: "+realRecipient+". Subject = "+subject);

			if (attachment != null && attachment.length() > 0) {
				// getName keeps only the last path element, so an atfn of "a/b/report.txt" is
				// written to "report.txt".
				String attachmentName = attachmentFileName == null ? null : new File(attachmentFileName).getName();
				File file = FileLocator.getInstance().getFile(attachmentName, false);
				GenericUtils.writeBytes(file, Base64Codec.decode(attachment.toCharArray()));
				ArrayList list = new ArrayList();
				list.add(file.getAbsolutePath());
				
				emailSender.sendMailWithAttachments(realRecipient, "", "", subject, message, false, list);
				// The delete runs only after a successful send. If sending throws, the decoded
				// file is left in place.
				file.delete();
			} else {
				emailSender.sendTextMail(realRecipient, "", "", subject, message);				
			}
			displayText("Ok");
		} catch (VelroniaException e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to send email. Error: "+e.getMessage());			
			// The exception message goes back to the client after "Error - ".
			displayText("Error - "+e.getMessage());
		}
		
		return true;
		
	}
	
	/**
	 * Allows sending a test email to the administrator from within the application. Used to test the
	 * email settings from within the application without having to use an external application.
	 */
	private synchronized void sendTestEmail() {
		// Once test email is sent, no other test email can be sent for ten seconds. Also, the response from
		// the last test email is stored and returned to the caller during those ten seconds.
		long d = System.currentTimeMillis() - lastTestEmailTime;
		// Within ten seconds of the previous attempt nothing is sent and the stored result is
		// shown again. For example, a second click 4000 ms later replays the first outcome.
		if (d < 10000) {
			request.setAttribute("pageContents", testEmailResult);			
			dispatchToJsp("TipPage.jsp");
			return;
		}
		// The time is stamped before sending, so a failed or slow send still opens the ten-second
		// window.
		lastTestEmailTime = System.currentTimeMillis();
		
		LoggingFW.log(LoggingFW.DEBUG, "Mailer", "Sending test email. Request received from "+request.getRemoteAddr());
		
		EmailValidator emailSender = getMailer(AppConfig.getInstance().getStringValue("adminEmailSender", "Syncrify Backup"));		
		String recipient = AppConfig.getInstance().getStringValue("adminEmail");
		try {			
			LoggingFW.log(LoggingFW.INFO, this, "Sending a test email to admin ("+recipient+")");
			emailSender.sendTextMail(recipient, "", "", "Test email from Syncrify server", "This is a test email sent from Syncrify server. Request received from "+request.getRemoteAddr());
			
			// display this on the browser
			testEmailResult = "Test email sent successfully sent to <b>"+recipient+"</b>";
			request.setAttribute("pageContents", testEmailResult);
			dispatchToJsp("TipPage.jsp");			
		} catch (Throwable e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to send email. Error: "+e.getMessage());
			testEmailResult = "Unable to send a test email to"+recipient+". Error: "+e.getMessage();
			request.setAttribute("pageContents", testEmailResult);			
			dispatchToJsp("TipPage.jsp");			
		}
	}

}
