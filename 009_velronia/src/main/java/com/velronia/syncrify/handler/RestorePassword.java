/*
 * Handles the lost-password page. With st=restore and an email, the stored password is looked up
 * and mailed to that address. Any other request just shows the form again. The mail body comes
 * from a text template in the config folder, which is written with default wording if it is
 * absent, and its placeholders are filled with the requester's address, the password and the admin
 * email. The outcome is shown on a generic tip page.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.Mailer;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.syncrify.bean.Brander;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;

/**
 * This class handles the case when the user lost the password and requests the server to email.
 */
public class RestorePassword extends AbstractPageHandler {

	@Override
	public boolean handle() {

		
		String gowhere;
		// A missing st, or any value other than "restore", shows the request form.
		if( (gowhere = request.getParameter("st")) != null ) {
			if(gowhere.equals("restore")) {
				String email = request.getParameter("email"); // email address of the user
				if(email == null) {
					request.setAttribute("errorMessage", "Error: You must provide an email address");
					this.dispatchToJsp("PasswordRestore.jsp");
					return true;
				}
				
				
				// A null result means no password is stored for that address; the same form is
				// shown with an error.
				String password = com.velronia.sradef.config.SecurityManager.getInstance().getPassword(email, false);
				if(password == null) {
					request.setAttribute("errorMessage", "Error: The email address you typed is invalid.");
					this.dispatchToJsp("PasswordRestore.jsp");
					return true;
				}
				this.sendPasswordEmail(email, password);
				
				
			} else {
				this.dispatchToJsp("PasswordRestore.jsp");
			}
		} else {
			
			this.dispatchToJsp("PasswordRestore.jsp");
		}
		
		return true;
	}

	
	
	private void sendPasswordEmail(String emailTo, String password) {
		// The admin address is used both in the message text and as the sender.
		String adminEmail = AppConfig.getInstance().getStringValue("adminEmail");

		
		Hashtable variables = new Hashtable();
		// The caller's remote address is put into the message.
		variables.put("IPADDRESS", this.request.getRemoteAddr());
		variables.put("PASSWORD", password);
		variables.put("ADMIN", adminEmail);

		String subject = "Password request";
		// Stays as the failure text unless sending completes.
		String pageContents = "Unable to send email due to an internal server error.";
		
		try {
			String message = null;
			
			// read the message
			String fileName = StaticConfig.getInstance().getConfigFolder() + "PasswordRestore.txt";
			File file = new File(fileName);
			// The file is read as UTF-8. When it is absent, the default wording is written to disk
			// and read back, so later requests use the saved file.
			if(file.exists()) {
				message = GenericUtils.readFileUtf8(fileName);
			} else {
				/* Let's create one */
				StringBuffer sb = new StringBuffer(201);
				sb.append("Dear Syncrify User," + "\r\n");
				sb.append("We have received a password request from #IPADDRESS#. Your password is:" + "\r\n");
				sb.append("\r\n");
				sb.append("#PASSWORD#" + "\r\n");
				sb.append("\r\n");
				sb.append("If you never submitted a request for password restoration, please contact #ADMIN#.");
				
				GenericUtils.writeString(file, sb.toString());
				
				message = GenericUtils.readFileUtf8(fileName);
				
			}

			// The #IPADDRESS#, #PASSWORD# and #ADMIN# markers in the template match the keys put
			// in the table above.
			message = GenericUtils.substituteVariables(message, variables);
			
			
			Mailer mailer = this.getMailer(); // defined in the parent class
			
			
			
			String branderTitle;
			// A null or blank browser title falls back to the fixed default sender name.
			if((branderTitle = Brander.getInstance().getBrowserTitle()) == null || branderTitle.trim().length() == 0) {
				branderTitle = "Syncrify";
			}
			mailer.setSenderName(branderTitle);
			
			mailer.setFromAddress(adminEmail);
			mailer.send(emailTo, "", "", subject, message);
			pageContents = "Email has been sent successfully.";
		} catch (FileNotFoundException e) {
			// Each failure is logged at 40000 and the page then shows the failure text.
			LoggingFW.log(40000, this, e.getMessage());
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		
		request.setAttribute("pageContents", pageContents);
		this.dispatchToJsp("TipPage.jsp");
	}
	
}
