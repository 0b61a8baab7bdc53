/*
 * Runs the support form and sends its contents as an email. When st is "send", the handler reads
 * each form field through getVarNameFromSession and checks the body, subject and address. If any
 * check fails, it shows the form again with the errors. Otherwise it adds a serial-number and
 * version footer, may add system properties, may attach the configuration file and the log file,
 * and sends the mail. When st is "help", it shows the help page. Any other value shows the form,
 * which first registers the field names in the session so a later post can be read.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.SmtpMailer;
import com.velronia.commons.util.FormatUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.VersionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public class Support  extends SyncrifyHandler {
	@Override
	protected void dealWithIt() {
		
		String st;

		if ( (st=request.getParameter("st")) != null  && st.equalsIgnoreCase("send") ) {
			// A checkbox counts as ticked only when its parameter is present. Its value is never
			// read.
			boolean sendConfig = request.getParameter(getVarNameFromSession("ins_SendConfig")) != null ? true : false;
			boolean sendLog = request.getParameter(getVarNameFromSession("ins_SendLog")) != null ? true : false;
			boolean sendEnv = request.getParameter(getVarNameFromSession("ins_SendEnv")) != null ? true : false;
			
			String body = request.getParameter(getVarNameFromSession("ins_Body"));
			String subject = request.getParameter(getVarNameFromSession("ins_Subject"));
			String name = request.getParameter(getVarNameFromSession("ins_Name"));
			String email = request.getParameter(getVarNameFromSession("ins_Email"));
			
			/* Email body or Subject cannot be empty and email address must be valid */
			final StringBuffer errors = new StringBuffer();
			if ( null == body || body.trim().length() == 0 ) {
				errors.append("<li>Email body cannot be left blank</li>");
			} 
			if ( null == subject || subject.trim().length() == 0 ) {
				errors.append("<li>Email subject cannot be left blank</li>");
			} 
			if ( null == email || ! SmtpMailer.isValidAddress( email ) ) {
				errors.append("<li>Email address does not appear to be valid.</li>");
			} 
			if ( errors.length() > 0 ) {
				request.setAttribute("error", errors.toString());
				showSupportForm();
			} else {
				final String cr = "\r\n" ;
				final StringBuffer finalBody = new StringBuffer();
				// The user's text comes first, followed by two blank lines and the footer block
				// with the serial number and the full version.
				finalBody.append(body).append(cr).append(cr);
				finalBody.append("-------------------------------------------------------------------").append(cr);
				finalBody.append("Serial number   : ").append(AppConfig.getInstance().getStringValue("sn")).append(cr);
				finalBody.append("Syncrify Version: ").append(VersionManager.getInstance().getFullVersion()).append(cr);
				finalBody.append("-------------------------------------------------------------------").append(cr);
				
				if ( sendEnv  ) {
					finalBody.append(cr).append(cr);
					finalBody.append("-------------------------------------------------------------------").append(cr);
					finalBody.append("Enviroment variables").append(cr);
					finalBody.append("-------------------------------------------------------------------").append(cr);
					// Each system property key is read back with System.getProperty and written as
					// "key: value". The section heading calls these environment variables, but
					// they are JVM system properties.
					final Properties p = System.getProperties();
					final Enumeration keyEnum = p.keys();
					while (keyEnum.hasMoreElements()) {
						final String key = keyEnum.nextElement().toString();
					    final String value = System.getProperty(key);
					    finalBody.append(key).append(": ").append(value).append(cr);
					}
				}
				
				final SmtpMailer mailer = getMailer();
				// The sender name and address are the ones the user typed, so a reply goes back to
				// the person who filled in the form.
				mailer.setFromName(name);
				mailer.setFromAddress(email);
				final String toAddr = "support@helpdesk.example";
				// The list stays null when neither box is ticked, and null is what sendEmail then
				// receives.
				List<File> attachments = null;
				if ( sendConfig || sendLog ) {
					attachments = new ArrayList<File>();
					if ( sendConfig ) {
						attachments.add( new File( new StringBuilder(StaticConfig.getInstance().getConfigFolder()).append( FormatUtil.FILE_SEPARATOR).append("AppConfig.xml").toString() ) );
					}
					if ( sendLog ) {
						// The log path is the data folder plus "logs/Syncrify.log", with the
						// separator written literally. The config path above uses FILE_SEPARATOR
						// instead.
						final StringBuilder logFile = new StringBuilder(StaticConfig.getInstance().getDataFolder()).append( "logs/" );
						attachments.add( new File( logFile.append("Syncrify.log").toString()) );
					} 
				}
				try {
					mailer.sendEmail(toAddr, "", "", subject, finalBody.toString(), false, attachments);
					displayError("Success", "Support email has been sent successfully");
				} catch ( VelroniaException se ) {
					LoggingFW.log(40000, this, "Unable to send support email: " + se.getMessage() );
					request.setAttribute("error", "Unable to send support email: " + se.getMessage());
					showSupportForm();
				}
			}
		} else if ( null != st && st.equalsIgnoreCase("help") ) {
			dispatchToJsp("SupportHelp.jsp");
		} else {
			showSupportForm();
		}
	}

	/**
	 * These names must be in the session before Support.jsp renders, because dealWithIt reads
	 * posted values through getVarNameFromSession with the same keys.
	 */
	protected void createVarNamesInSession() {
		createVarNameInSession("ins_Subject");
		createVarNameInSession("ins_Body");
		createVarNameInSession("ins_Name");
		createVarNameInSession("ins_Email");
		
		createVarNameInSession("ins_SendConfig");
		createVarNameInSession("ins_SendLog");
		createVarNameInSession("ins_SendEnv");
	}
	
	
	/**
	 * Displays a GUI with pre-defined form
	 */
	private void showSupportForm() {
		String adminEmail = AppConfig.getInstance().getStringValue("adminEmail");

		createVarNamesInSession();		
		request.setAttribute("adminEmail", adminEmail);
		dispatchToJsp("Support.jsp");
	}
}
