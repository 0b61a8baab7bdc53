/*
 * Serves the support page: when st is "send" it reads the form fields, checks them, builds a
 * plain-text message and mails it with optional attachments through getMailer(). Form parameter
 * names are not fixed; each one is looked up with getVarNameFromSession from a logical key, and
 * showSupportForm registers those same keys before it dispatches the form. When a check or the
 * send fails, an HTML error string goes into the "error" attribute and the form is shown again.
 * When st is "help", the help JSP is shown, and any other value shows the form.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailValidator;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.VersionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public class Support extends SyncrifyHandler {

	@Override
	protected void dealWithIt() {
		// The match ignores case, so "SEND" also takes the send branch, and a missing st falls
		// through to the form.
		String st = request.getParameter ("st");

		if (st != null && st.equalsIgnoreCase("send")){

			// A checkbox counts as ticked when its parameter is present at all, whatever its
			// value.
			boolean isCfgFileChecked = (request.getParameter(getVarNameFromSession("ins_SendConfig")) != null);
			boolean isLogFileChecked = (request.getParameter(getVarNameFromSession("ins_SendLog")) != null);
			boolean isEnvChecked = (request.getParameter(getVarNameFromSession("ins_SendEnv")) != null);
			String body = request.getParameter(getVarNameFromSession("ins_Body"));
			String subject = request.getParameter(getVarNameFromSession("ins_Subject"));
			String name = request.getParameter(getVarNameFromSession("ins_Name"));
			String fromAddress = request.getParameter(getVarNameFromSession("ins_Email"));

			// Each failed check adds one list item, so a non-empty buffer is the only test for
			// redisplaying the form; a blank subject plus a bad address gives two items.
			StringBuffer errMsg = new StringBuffer();
			if (body == null || body.trim().length() == 0){
				errMsg.append("<li>Email body cannot be left blank</li>");
			}
			if (subject == null || subject.trim().length() == 0){
				errMsg.append("<li>Email subject cannot be left blank</li>");
			}
			// The null test comes first, so isValidEmail is never called with null.
			if (fromAddress == null || EmailValidator.isValidEmail(fromAddress) == false){
				errMsg.append("<li>Email address does not appear to be valid.</li>");
			}
			
			if (errMsg.length() > 0){
				request.setAttribute("error", errMsg.toString());
				showSupportForm();
				
			}else{
				StringBuffer mb = new StringBuffer();
				final String newline = "\r\n";

				// Lines end in CRLF, and the serial number and version block always follows the
				// user's text.
				mb.append(body).append(newline).append(newline);
				mb.append("-------------------------------------------------------------------").append(newline);
				mb.append("Serial number   : ").append(AppConfig.getInstance().getStringValue("sn")).append(newline);
				mb.append("Syncrify Version: ").append(VersionManager.getInstance().getFullVersion()).append(newline);
				mb.append("-------------------------------------------------------------------").append(newline);

				if (isEnvChecked == true){
					mb.append(newline).append(newline);
					mb.append("-------------------------------------------------------------------").append(newline);
					mb.append("Enviroment variables").append(newline);
					mb.append("-------------------------------------------------------------------").append(newline);
					// Despite the heading, these are JVM system properties, written one "key:
					// value" line each.
					Properties properties = System.getProperties();
					Enumeration keys = properties.keys();
					while (keys.hasMoreElements()){
						String key = keys.nextElement().toString();
						String value = System.getProperty(key);
						mb.append(key).append(": ").append(value).append(newline);
					}
				}

				EmailValidator mailer = getMailer();
				mailer.setPersonalName(name);
				mailer.setFromAddress(fromAddress);

				String toAddress = "support@vendor.example";

				// This stays null when neither file box is ticked, so the mailer gets null rather
				// than an empty list.
				List filesToAttach = null;
				if (isCfgFileChecked == true || isLogFileChecked == true){

					filesToAttach = new ArrayList();
					if (isCfgFileChecked == true){
						filesToAttach.add(new File(StaticConfig.getInstance().getConfigFolder() + GenericUtils.FILE_SEPARATOR + "AppConfig.xml"));
					}				

					if (isLogFileChecked == true){
						// Unlike the config path, "logs/" is appended straight onto the data
						// folder string with no separator in between.
						filesToAttach.add(new File(StaticConfig.getInstance().getDataFolder() + "logs/" + "Syncrify.log"));
					}				
				}
				try {
					mailer.sendMailWithAttachments(toAddress, "", "", subject, mb.toString(), false, filesToAttach);
				} catch (VelroniaException e) {
					// The same message is logged and shown on the form, and return skips the
					// success page.
					LoggingFW.log(LoggingFW.ERROR, this, "Unable to send support email: " + e.getMessage());
					
					request.setAttribute("error", "Unable to send support email: " + e.getMessage());
					showSupportForm();
					return;
				}

				// Success is reported through displayError with a "Success" title.
				displayError("Success", "Support email has been sent successfully");
			}			
		}else if (st != null && st.equalsIgnoreCase("help")){
			dispatchToJsp("SupportHelp.jsp");
			return;
		}else{
			showSupportForm();
		}
	}
	
	/**
	 * These are the seven keys dealWithIt resolves; a new form field needs a key here and a
	 * matching lookup there.
	 */
	protected void createVarNamesInSession(){
		createVarNameInSession("ins_Subject");
		createVarNameInSession("ins_Body");
		createVarNameInSession("ins_Name");
		createVarNameInSession("ins_Email");
		createVarNameInSession("ins_SendConfig");
		createVarNameInSession("ins_SendLog");
		createVarNameInSession("ins_SendEnv");
	}
	
	private void showSupportForm(){
		String admEmail = AppConfig.getInstance().getStringValue("adminEmail");
		createVarNamesInSession();
		request.setAttribute("adminEmail", admEmail);
		dispatchToJsp("Support.jsp");
	}
	
}
