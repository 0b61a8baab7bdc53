package com.velronia.syncrify.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.SmtpMailer;
import com.velronia.commons.util.FormatUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SecurityManager;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.handler.RequestHandler;
import com.velronia.syncrify.bean.Brander;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;

/**
 * This class gets invoked when the user has forgotten his password. The user
 * has indicated to reset the password. If everything goes well, an email
 * containing the password will be sent to the address the user provided.
 */

public class RestorePassword extends RequestHandler {

	@Override
	public boolean handle() {

		// Get the command that is to be executed
		String st;

		// Only st=restore sends mail. Any other or missing value shows the request form, and every
		// path returns true.
		if ((st = request.getParameter("st")) != null && st.equals("restore")) {

			String password;
			String email;
			
			// We have this info from the requesting JSP
			if ((email = request.getParameter("email")) == null) {
				// A missing email parameter re-shows the form with an error. Nothing is looked up
				// or sent.
				request.setAttribute("errorMessage",
						"Error: You must provide an email address");
				dispatchToJsp("PasswordRestore.jsp");
				return true;
			}

			// Fetch the password associated with the email
			if ((password = SecurityManager.getInstance().getPassword(email,
					false)) == null) {
				// A null password from SecurityManager means no account matches this email, so the
				// form is shown again.
				request.setAttribute("errorMessage",
						"Error: The email address you typed is invalid.");
				dispatchToJsp("PasswordRestore.jsp");
				return true;
			}

			// Send an email to the address and say thank you
			sendPasswordEmail(email, password);

		} else {
			dispatchToJsp("PasswordRestore.jsp");
		}
		return true;
	}

	/**
	 * This method takes a (hopefully real) email address and sends the password
	 * to it
	 * 
	 * @param email
	 * @param password
	 */
	private void sendPasswordEmail(String email, String password) {

		Hashtable<String, String> variables;
		String adminEmail = AppConfig.getInstance()
				.getStringValue("adminEmail");

		variables = new Hashtable<String, String>();
		// These keys must match the #IPADDRESS#, #PASSWORD# and #ADMIN# markers in the template
		// text.
		variables.put("IPADDRESS", request.getRemoteAddr());
		variables.put("PASSWORD", password);
		variables.put("ADMIN", adminEmail);

		
		// This message stays unless sendEmail returns without throwing, so every failure path
		// still shows TipPage with this text.
		String pageContents = "Unable to send email due to an internal server error.";
		String subject = "Password request";

		try {
			
			final String templateFile = StaticConfig.getInstance().getConfigFolder() + "PasswordRestore.txt";
			File f = new File(templateFile);
			// The built-in template is written only when the file is absent. After that the file
			// on disk is used, so edits to it change the email.
			if ( ! f.exists()  ) {
				StringBuffer tmpVar = new StringBuffer(201);
				tmpVar.append("Dear Syncrify User,\r\n");
				tmpVar.append("We have received a password request from #IPADDRESS#. Your password is:\r\n");
				tmpVar.append("\r\n");
				tmpVar.append("#PASSWORD#\r\n");
				tmpVar.append("\r\n");
				tmpVar.append("If you never submitted a request for password restoration, please contact #ADMIN#.");
				FormatUtil.writeFile(f, tmpVar.toString());
			}
			String msgTemplate = FormatUtil.readFile(templateFile);
			msgTemplate = FormatUtil.replacePlaceholders(msgTemplate, variables);
			final SmtpMailer mailer = getMailer();
			String fromName = Brander.getInstance().getBrowserTitle();
			// A null or blank branding title falls back to "Syncrify" as the sender name.
			if ( null == fromName || fromName.trim().length()==0 ) {
				fromName = "Syncrify";
			}
			mailer.setFromName(fromName);
			mailer.setFromAddress(adminEmail);
			
			mailer.sendEmail(email, "", "", subject, msgTemplate);
			
			pageContents = "Email has been sent successfully.";
		} catch (FileNotFoundException fnfe) {
			LoggingFW.log(40000, this, fnfe.getMessage());
		} catch (IOException fnfe) {
			LoggingFW.log(40000, this, fnfe.getMessage());
		} catch (VelroniaException fnfe) {
			LoggingFW.log(40000, this, fnfe.getMessage(), fnfe);
		}

		request.setAttribute("pageContents", pageContents);
		dispatchToJsp("TipPage.jsp");
	}

}
