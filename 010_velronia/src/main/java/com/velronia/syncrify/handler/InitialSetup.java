/*
 * Runs the first-run setup wizard, picking the step from the st parameter. step2 shows the
 * password page, and step3 validates the two password entries and creates the admin user. stepSmtp
 * checks the admin email, and step4 or step5 finish setup. finishSetup stores optional SMTP
 * settings and the admin email, marks setup complete, may switch the HTTP port to 80, and builds
 * connect links for the last page. Once InitialSetupComplete is true, every request here is
 * forwarded to the config page.
 */
package com.velronia.syncrify.handler;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.net.mail.EmailValidator;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SecurityManager;
import com.velronia.sradef.servlet.base.AbstractPageHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * This class controls the flow of setting up of the Syncrify the first time
 * 
 */
public class InitialSetup 
extends AbstractPageHandler {

	/**
	 * Tries a TCP connect to port 80 on the local host with a 500 ms timeout; a successful connect
	 * means something is already listening there.
	 */
	private static boolean isPort80Available(int port) {
		try {
			Socket s = new Socket();
				s.connect(new InetSocketAddress(InetAddress.getLocalHost(), 80), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	
	private void finishSetup() {
		String smtpServer 		= request.getParameter("smtpServer");
		String smtpUser 		= request.getParameter("smtpUser");
		String smtpPassword 	= request.getParameter("smtpPassword");
		
		// SMTP values are saved only when a non-blank server is given; a missing user or password
		// is stored as an empty string.
		if (smtpServer != null && smtpServer.trim().length() > 0) {
			try {
				AppConfig.getInstance().setConfigValue("smtpServer", smtpServer);
				AppConfig.getInstance().setConfigValue("smtpUser", smtpUser == null ? "" : smtpUser);
				AppConfig.getInstance().setConfigValue("smtpPassword", smtpPassword == null ? "" : smtpPassword);
			} catch (InvalidInputException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}
		
		String adminId = request.getParameter("adminEmail");
		
		if (adminId != null) {
			// An invalid admin email sends the user back to the third page, and setup is not
			// marked complete.
			if (!EmailValidator.isValidEmail(adminId)) {
				request.setAttribute("errorMessage", adminId +" does not appear to be a valid email address. Since important notification messages are sent to this address, you should use a valid email address for this field.");
				dispatchToJsp("SetupThirdPage.jsp");
				return;
			}
			
			try {
			// If setConfigValue reports failure, the key is added instead.
			if (!AppConfig.getInstance().setConfigValue("adminEmail", adminId)) {
				AppConfig.getInstance().addConfigValue("adminEmail", adminId, (short) 1);
			}
			} catch (InvalidInputException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}
		boolean port80Availabe 		= false;
		
		// Port 80 is used only when the session flag holds the text "true".
		if (request.getSession().getAttribute("Port80IsAvailable") != null && request.getSession().getAttribute("Port80IsAvailable").toString().equals("true")) {
			port80Availabe = true;
		}
		
		String 		host 			= request.getHeader("host");
		String 		port 			= "";
		
		if (host.indexOf(':') > 0) {
			port = host.substring(host.indexOf(':'));
		}
		
		String url 			= "http://" + RegexUtil.getLocalIpAddress() + port;
		String url80Port 	= "http://" + RegexUtil.getLocalIpAddress();
		String connectIns 	= "";
		
		try {
			// Here the completion flag is added first and only set when adding fails, the reverse
			// order of the email update.
			if (!AppConfig.getInstance().addConfigValue("InitialSetupComplete", "true", (short) 4)) {
				AppConfig.getInstance().setConfigValue("InitialSetupComplete", "true");
			}
			
			// When port 80 was free, the config switches to port 80 and the port-80 link is listed
			// before the current-port link.
			if (port80Availabe) {
				AppConfig.getInstance().setConfigValue("httpPort", "80");
				connectIns = "<a href='" + url80Port + "'>" + url80Port + "</a><br>";
				request.setAttribute("2ports", "true");
			}
				
			// An InvalidInputException above skips this save and any later setting, but the last
			// page is still shown.
			AppConfig.getInstance().saveConfig();
		} catch (InvalidInputException e) {
			LoggingFW.log (40000, this, e.getMessage());
		}
		
		connectIns += "<a href='" + url + "'>" + url + "</a>";
		 
		request.setAttribute("connUrl", connectIns);
		dispatchToJsp("SetupLastPage.jsp");
	}
	
	
	@Override
	public boolean handle() {
		
		if (AppConfig.getInstance().getBooleanValue("InitialSetupComplete")) {
			worker.forward("config", request, response);
			return true;
		}
		
		request.setAttribute("hideForms", "true");
		String step = request.getParameter("st");
		
		if (step != null && step.equals("step2")) {
			dispatchToJsp("SetupSecondPage.jsp");
			
			// Check for port 80
			long startTime = System.currentTimeMillis();

			if (startTime > 0) {
				request.getSession().setAttribute("Port80IsAvailable", "false");
			}
			else {
				boolean port80Avail = false;
				
				if ( isPort80Available(80)) {
					request.getSession().setAttribute("Port80IsAvailable", "false");
				}
				else {
					port80Avail = true;
					request.getSession().setAttribute("Port80IsAvailable", "true");
				}
				
				LoggingFW.log(20000, this, "Port 80 is " + (port80Avail?"available":"not available")+ ". Checked in "+ (System.currentTimeMillis()-startTime) + " milliseconds.");
			}
		}
		else if (step != null && step.equals("step3")) {
			String password1 = request.getParameter("password1");
			String password2 = request.getParameter("password2");
			String localOnly = request.getParameter("restrictToLocalhost");
			
			// Blank or whitespace-only entries are rejected before the two are compared.
			if (password1 == null || password1.trim().length() == 0 || password2 == null || password2.trim().length() == 0) {
				request.setAttribute("errorMessage", "Password cannot be left blank.");
				dispatchToJsp("SetupSecondPage.jsp");
			}
			else if (!password1.equals(password2)) {
				request.setAttribute("errorMessage", "The two values for the password do not match. Please try again.");
				dispatchToJsp("SetupSecondPage.jsp");
			}
			else {
				// Creates user "admin" with the local-only choice from the form and the value 2,
				// then saves the security config.
				SecurityManager.getInstance().addUser("admin", password1, localOnly, 2);
				SecurityManager.getInstance().saveConfig();
				dispatchToJsp("SetupThirdPage.jsp");
			}
		}
		else if (step != null && step.equals("step4")) {
			finishSetup();
		}
		else if (step != null && step.equals("stepSmtp")) {
			String adminId = request.getParameter("adminEmail");
			
			// Unlike finishSetup, this step also rejects a missing email.
			if (adminId == null || (!EmailValidator.isValidEmail(adminId))) {
				request.setAttribute("errorMessage", "Administrator's email address is not valid. Please try again.");
				dispatchToJsp("SetupThirdPage.jsp");
			}
			else {
				try {
					if (!AppConfig.getInstance().setConfigValue("adminEmail", adminId)) {
						AppConfig.getInstance().addConfigValue("adminEmail", adminId, (short) 1);
					}
				} catch (InvalidInputException e) {
					LoggingFW.log(40000, this, e.getMessage(), e);
				}
				
				dispatchToJsp("SetupFourthPage.jsp");
			}
		}
		else if (step != null && step.equals("step5")) {
			finishSetup();
		}
		else {
			dispatchToJsp("SetupFirstPage.jsp");
		}
		
		return true;
	}
}
