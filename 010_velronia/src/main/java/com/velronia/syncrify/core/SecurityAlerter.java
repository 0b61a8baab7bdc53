/*
 * Acts as an access policy registered with LoginAttemptTracker: it decides when repeated login
 * failures block an IP and emails the admin about policy violations. Alert types are the integers
 * 0 to 4; isAlertEnabled maps each to a config switch, and getAlertType maps each to a label.
 * checkAccess and recordAccess both compare the running error count against configured limits, and
 * recordAccess also writes every login attempt to the audit log. sendPolicyViolationAlert fills a
 * text template kept in the config folder and mails it to the admin address.
 */
package com.velronia.syncrify.core;

import com.velronia.ajaxfe.audit.Auditor;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailValidator;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.access.AccessPolicy;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.sradef.util.LoginAttemptTracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

/**
 * Used to manage security policy violations. 
 *
 */
public final class SecurityAlerter implements AccessPolicy {

	private static SecurityAlerter instance = null;
	
	/**
	 * This is a lazily created singleton; the constructor registers it with LoginAttemptTracker once.
	 */
	public static SecurityAlerter getInstance() {
		if (instance == null) 
			instance = new SecurityAlerter();
		return instance;
	}

	private SecurityAlerter() {
		LoginAttemptTracker.getInstance().addListener(this);
	}
	
	/**
	 * Returns true if the admin has elected for notifications of this type be sent.
	 */
	private static boolean isAlertEnabled(int alertType) {
		switch(alertType) {
			case 1: if ( AppConfig.getInstance().getStringValue("blockIP").equals("false")) return false; else return true;
			case 2: return AppConfig.getInstance().getBooleanValue("alertManualPath");
			case 3: return AppConfig.getInstance().getBooleanValue("alertWriteToReadOnly");
			case 4: return AppConfig.getInstance().getBooleanValue("alertReadFromWriteOnly");
			case 0: if ( AppConfig.getInstance().getStringValue("alertInvalidPassword").equals("false")) return false; else return true;
		}
		return false;
	}
	
	/**
	 * Any type outside 0 to 4 is labelled "ERROR".
	 */
	private static String getAlertType(int alertType) {
		switch(alertType) {
			case 1: return "IP_BLOCK";
			case 2: return "TRICKY_PATH";
			case 3: return "WRITE_VIOLATION";
			case 4: return "READ_VIOLATION";
			case 0: return "INCORRECT_PWD";		
		}
		return "ERROR";
	}

	@Override
	public final boolean checkAccess(HttpServletRequest request, String userName, int totalErrors) {
		// With the default of 5: the fifth error sends one IP_BLOCK alert, and from five errors on
		// the method returns true only while type 1 is enabled. With blockIP set to "false", it
		// always returns false.
		int max = (int)AppConfig.getInstance().getLongValue("maxAuthErrorsAllowed", 5);
		
		// Equality means the block alert goes out once, when the count reaches the limit, and not
		// on every later failure.
		if ( totalErrors == max) {
			sendPolicyViolationAlert(request, 1, 
					"IP Address " + request.getRemoteAddr() +
					" has been blocked from logging in for the next ten minutes. More than 5 incorrect login attempts were made from this IP address.", userName);
		}
		if ( totalErrors >= max) {
			if (isAlertEnabled(1))
				return true;
			else
				return false;
		}
		return false;
	}
	
	@Override
	public final void recordAccess(HttpServletRequest request, String userName, boolean loginSuccess, int totalErrors) {
		LoggingFW.log(LoggingFW.DEBUG, "Alerter", "Login success: " + ( (loginSuccess == true) ? "Yes" : "No"));
	
		// Check to see if we need to send an email or not.
		int max = (int)AppConfig.getInstance().getLongValue("maxAuthErrorsBeforeEmailSent", 4);
		// With the default of 4, every failed attempt from the fourth on sends an email, unlike
		// checkAccess, which alerts only at the exact count.
		if (( loginSuccess == false)  && ( totalErrors >= max)) { 
			// Notify the administrator by email.
			LoggingFW.log(LoggingFW.DEBUG, "Alerter", "About to send email alert");
			sendPolicyViolationAlert(request, 0, 
					"Unsuccessful login attempt was made by " + userName, userName);
		}
		
		// Finally write to audit log
		String client = request.getHeader("user-agent");
		// A missing user agent, or one without the client prefix, is recorded as "browser" in the
		// audit entry.
		if ( ( client == null) || ( client.startsWith("SyncrifyClient") == false)) 
			client = "browser";
			
		if (loginSuccess == true) 
			Auditor.getInstance().logAction(request, Auditor.EVENT_LOGIN, 
					userName + " - Successfully logged in using " + client);
		else 
			Auditor.getInstance().logAction(request, Auditor.EVENT_LOGIN, 
					userName + " - Failed to log in using " + client);		
	}


	/**
	 * Sends an email alert to the administrator if alerts of the given type are enabled.
	 * Returns true if an alert was attempted, false if alerts of this type are disabled.
	 */
	public final boolean sendPolicyViolationAlert(HttpServletRequest request, int type, String message, String userName) {
		// The violation is logged at debug level before the enabled check, so disabled alert types
		// still leave a trace.
		LoggingFW.log(LoggingFW.DEBUG, "PolicyViolationAlert", " [" + GenericUtils.pad(getAlertType(type), 15, ' ') +"] " + message);
		if ( isAlertEnabled(type) == false) {
			if ( LoggingFW.isDebugEnabled("Alerter"))
				LoggingFW.log(LoggingFW.DEBUG, "Alerter", "No alert will be send as per configuration. Message: " + message + ", type: " + type + ", user id: " + userName);
			
			return false;
		}
		// The admin address is used as both sender and recipient.
		String email = AppConfig.getInstance().getStringValue("adminEmail");
		String subject = "A policy violation occurred in Syncrify";
				
		try {
			/*
			 * Looks for a file named Alert.txt in the config folder. If not found, creates one with default 
			 * content. The placeholders in it are replaced before the message is sent. 
			 */
			File f = new File(StaticConfig.getInstance().getConfigFolder() + "Alert.txt");
			// The default template is written only when no file exists, so an edited Alert.txt is
			// kept and used as is.
			if ( f.exists() == false) {
				final String nl = "\r\n";
				StringBuffer sb = new StringBuffer(352);
				sb.append("A security policy violation has occurred in Syncrify, resulting in this email").append(nl);
				sb.append("message. Details are printing below.").append(nl).append(nl);
				sb.append("Client's IP Address:             #IPADDRESS#").append(nl);
				sb.append("Date/Time:                       #DATETIME#").append(nl);
				sb.append("User Email:                      #USERID#").append(nl);
				sb.append("Alert Type:                      #ALERT_TYPE#").append(nl); 				
				sb.append("Message:                         #MESSAGE#").append(nl);				
				GenericUtils.writeFile(f, sb.toString());
			}
			
			// Read the template and replace its placeholders.
			String content = GenericUtils.readFile(f);
			Hashtable<String, String> factors = new Hashtable<String, String>();
			factors.put("IPADDRESS", request.getRemoteAddr());
			factors.put("DATETIME", GenericUtils.getDateTime());
			factors.put("USERID", userName);
			factors.put("ALERT_TYPE", getAlertType(type));
			factors.put("MESSAGE", message);
			content = GenericUtils.replaceTokens(content, factors);
			
			EmailValidator mailer = AbstractPageHandler.getMailer();
			mailer.setPersonalName("Syncrify Admin");
			mailer.setFromAddress(email);
			mailer.sendTextMail(email, "", "", subject, content);
			LoggingFW.log(LoggingFW.DEBUG, "Alerter", "Alert email sent. Subject: " + subject + ", recipients: " + email);

		} 
		catch (FileNotFoundException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage());
		} 
		catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage());
		}
		 catch (VelroniaException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
		 } catch (Exception e) {
			 LoggingFW.log(LoggingFW.ERROR, this, "Unable to generate alert email. " + e.getMessage());
		 }
		// True means an alert was attempted, not that the mail was delivered.
		return true;
	}
}
