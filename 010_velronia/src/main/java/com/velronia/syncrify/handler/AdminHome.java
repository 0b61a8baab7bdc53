/*
 * Drives the admin configuration console: st either redisplays the settings form or saves one
 * group of settings (ports, SMTP, security or HTTP proxy), and any other value lists repositories
 * on AdminHome.jsp. Each save branch writes into the AppConfig singleton, persists it with
 * saveConfig, puts a status text under errorMessage, and then calls a(), which reloads every
 * setting from AppConfig and SecurityManager for ConfigMain.jsp. When a config write throws
 * InvalidInputException, the branch logs it and shows an internal server error, skipping its own
 * saveConfig call and the form redisplay.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SecurityManager;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

public class AdminHome extends SyncrifyHandler {

	@Override
	protected void dealWithIt() {
		request.setAttribute("breadcrumbs", "Admin Console");
		String st = request.getParameter("st");

		request.setAttribute("selectedTab", "Admin");

		if ((st != null) && st.equals("main")) {
			a();

		} else if ((st != null) && st.equals("saveBasic")) {
			String sHttpPort = request.getParameter("httpPort");
			String sHttpPort2 = request.getParameter("httpPort2");
			String sHttpPortSSL = request.getParameter("httpPortSSL");
			
			// Only the integer form of the three ports is tested here; if any fails, the form is
			// shown again with the message and nothing is written.
			if (!GenericUtils.isInteger(sHttpPort) || !GenericUtils.isInteger(sHttpPort2) 
					|| !GenericUtils.isInteger(sHttpPortSSL)) { // User did not enter a valid http port
					request.setAttribute("errorMessage", "HTTP Port, Secondary HTTP and SSL port must be a valid integer less than 60000");
					a();
					return;
			
			}
			
			// Find out if the port number has changed. Later on, we will let the user know if the app needs to restart
			// in order for port change to affect.
			boolean isPortChanged = false;
			// Stored and submitted ports are compared before any write, since the stored values
			// are replaced just below; e.g. stored httpPort 80 with submitted "8080" sets
			// isPortChanged and yields the restart notice instead of the plain success text.
			if ((AppConfig.getInstance().getLongValue("httpPort") != Integer.parseInt(sHttpPort))
					|| (AppConfig.getInstance().getLongValue("httpPort2") != Integer.parseInt(sHttpPort2))
					|| (AppConfig.getInstance().getLongValue("httpPortSSL") != Integer.parseInt(sHttpPortSSL))
			)
				isPortChanged = true;
			try {
				AppConfig.getInstance().setConfigValue("httpPort", sHttpPort);
				AppConfig.getInstance().setConfigValue("httpPort2", sHttpPort2);
				AppConfig.getInstance().setConfigValue("httpPortSSL", sHttpPortSSL);
				AppConfig.getInstance().saveConfig();
				
				if (isPortChanged)
					request.setAttribute("errorMessage", "Values have been saved. However, these values won't have any affect until Syncrify is restarted.");
				else
					request.setAttribute("errorMessage", "Values have been saved successfully");
				a();
				
			} catch (InvalidInputException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
				displayInternalServerError();
			}

		} else if ((st != null) && st.equals("saveSmtp")) {
			// Set the email address of the administrator and the SMTP settings
			String adminEmail = request.getParameter("adminEmail");
			String smtpServer = request.getParameter("smtpServer");
			String smtpPort = request.getParameter("smtpPort");
			String smtpUser = request.getParameter("smtpUser");
			String smtpPassword = request.getParameter("smtpPassword");
			String smtpSecurity = request.getParameter("smtpSecurity");
			
			try {
				// A false return from setConfigValue is treated as a missing key, so adminEmail is
				// then added with type 1; the other SMTP keys are only set, with no such fallback.
				if (! AppConfig.getInstance().setConfigValue("adminEmail", adminEmail))
					AppConfig.getInstance().addConfigValue("adminEmail", adminEmail, (short) 1);
				AppConfig.getInstance().setConfigValue("smtpServer", smtpServer);
				AppConfig.getInstance().setConfigValue("smtpPort", smtpPort);
				AppConfig.getInstance().setConfigValue("smtpUser", smtpUser);
				AppConfig.getInstance().setConfigValue("smtpPassword", smtpPassword);
				AppConfig.getInstance().setConfigValue("smtpSecurity", smtpSecurity);
				// One saveConfig persists all SMTP keys, and only after every set call has
				// returned without an exception.
				AppConfig.getInstance().saveConfig();
				
				request.setAttribute("errorMessage", "Values have been saved successfully");
				a();
				
			} catch (InvalidInputException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
				displayInternalServerError();
			}
			
		} else if ((st != null) && st.equals("saveSecurity")) {
			String adminPassword = request.getParameter("adminPassword");
			String restrictAdminToLocalhost = request.getParameter("restrictAdminToLocalhost");
			String alertInvalidPassword = request.getParameter("alertInvalidPassword");
			String blockIPOnInvalidPassword = request.getParameter("blockIP");
			String alertManualPaths = request.getParameter("alertManualPath");
			String alertWriteToReadOnly = request.getParameter("alertWriteToReadOnly");
			String alertReadFromWriteOnly = request.getParameter("alertReadFromWriteOnly");
			
			// A flag is true only when its parameter is exactly the string true; null or any other
			// text gives false.
			boolean bAlertInvalidPassword = alertInvalidPassword != null && alertInvalidPassword.equals("true");
			boolean bBlockIPOnInvalidPassword = blockIPOnInvalidPassword != null
					&& blockIPOnInvalidPassword.equals("true");
			boolean bAlertManualPaths = alertManualPaths != null && alertManualPaths.equals("true");
			boolean bAlertWriteToReadOnly = alertWriteToReadOnly != null && alertWriteToReadOnly.equals("true");
			boolean bAlertReadFromWriteOnly = alertReadFromWriteOnly != null && alertReadFromWriteOnly.equals("true");
			boolean bRestrictToLoopback = restrictAdminToLocalhost != null && restrictAdminToLocalhost.equals("true");
			
			boolean dataChanged = false;
			
			// First save the security stuff
			if (adminPassword != null && adminPassword.trim().length() > 0) {
				// Reached only for a non-blank password, so leaving the field empty or filled with
				// spaces keeps the current admin password.
				SecurityManager.getInstance().alterPwd("admin", adminPassword, "");
				dataChanged = true;
			}
			
			// Restrict admin to localhost
			String existingConfig = SecurityManager.getInstance().getIPRestriction(2);
			// The level-2 restriction is rewritten only when it disagrees with the checkbox:
			// checked stores localhost and unchecked an empty string. dataChanged lets
			// SecurityManager.saveConfig run only when the password or this restriction changed.
			if ((existingConfig.equals("localhost") && !bRestrictToLoopback) || (!existingConfig.equals("localhost") && bRestrictToLoopback)) {
				// Something has changed
				SecurityManager.getInstance().alterIPRestriction(2, bRestrictToLoopback ? "localhost" : "" );
				dataChanged = true;
			}
			if (dataChanged)
				SecurityManager.getInstance().saveConfig();
			
			
			// Now save security configuration - those are not security related
			try {
				// Each alert flag is stored as the text true or false and, when setConfigValue
				// reports the key absent, added with type 4; these go to AppConfig, separate from
				// the SecurityManager save above.
				if (!AppConfig.getInstance().setConfigValue("alertInvalidPassword", String.valueOf(bAlertInvalidPassword)) )
					AppConfig.getInstance().addConfigValue("alertInvalidPassword", String.valueOf(bAlertInvalidPassword), (short) 4);
				if (!AppConfig.getInstance().setConfigValue("blockIP", String.valueOf(bBlockIPOnInvalidPassword)) )
					AppConfig.getInstance().addConfigValue("blockIP", String.valueOf(bBlockIPOnInvalidPassword), (short) 4);
				if (!AppConfig.getInstance().setConfigValue("alertManualPath", String.valueOf(bAlertManualPaths)) )
					AppConfig.getInstance().addConfigValue("alertManualPath", String.valueOf(bAlertManualPaths), (short) 4);
				if (!AppConfig.getInstance().setConfigValue("alertWriteToReadOnly", String.valueOf(bAlertWriteToReadOnly)) )
					AppConfig.getInstance().addConfigValue("alertWriteToReadOnly", String.valueOf(bAlertWriteToReadOnly), (short) 4);
				if (!AppConfig.getInstance().setConfigValue("alertReadFromWriteOnly", String.valueOf(bAlertReadFromWriteOnly)) )
					AppConfig.getInstance().addConfigValue("alertReadFromWriteOnly", String.valueOf(bAlertReadFromWriteOnly), (short) 4);
				AppConfig.getInstance().saveConfig();
				
				request.setAttribute("errorMessage", "Values have been saved successfully");
				a();
			} catch (InvalidInputException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
				displayInternalServerError();
			}

		} else if ((st != null) && st.equals("saveHttpProxy")) {
			String httpProxyHost = request.getParameter("httpProxyHost");
			String httpProxyPort = request.getParameter("httpProxyPort");
			String httpProxyUser = request.getParameter("httpProxyUser");
			String httpProxyPassword = request.getParameter("httpProxyPassword");
			
			// Absent fields become empty strings and an absent or non-integer port becomes "0",
			// e.g. a port of "abc" is stored as 0, so the check below then skips setHttpProxy.
			if (httpProxyHost == null)
				httpProxyHost = "";
			if (httpProxyPort == null || !GenericUtils.isInteger(httpProxyPort))
				httpProxyPort = "0";
			if (httpProxyUser == null)
				httpProxyUser = ""; 
			if (httpProxyPassword == null)
				httpProxyPassword = "";
			
			try {
				// Save the values in config file
				if (!AppConfig.getInstance().setConfigValue("httpProxyHost", httpProxyHost) )
					AppConfig.getInstance().addConfigValue("httpProxyHost", httpProxyHost, (short) 1);
				if (!AppConfig.getInstance().setConfigValue("httpProxyPort", httpProxyPort) )
					AppConfig.getInstance().addConfigValue("httpProxyPort", httpProxyPort, (short) 2);
				if (!AppConfig.getInstance().setConfigValue("httpProxyUser", httpProxyUser) )
					AppConfig.getInstance().addConfigValue("httpProxyUser", httpProxyUser, (short) 1);
				if (!AppConfig.getInstance().setConfigValue("httpProxyPassword", httpProxyPassword) )
					AppConfig.getInstance().addConfigValue("httpProxyPassword", httpProxyPassword, (short) 1);

				// setHttpProxy runs only when the stored host is non-empty and the stored port is
				// above 0, reading back the values just set; otherwise the values are still saved
				// but no proxy call is made.
				if (
						(AppConfig.getInstance().getStringValue("httpProxyHost", "").length() > 0)
						&& (AppConfig.getInstance().getLongValue("httpProxyPort", 0) > 0)
				) {
					// Set the proxies
					GenericUtils.setHttpProxy(
							AppConfig.getInstance().getStringValue("httpProxyHost"),
							AppConfig.getInstance().getLongValue("httpProxyPort", 0),
							-1,
							"",
							AppConfig.getInstance().getStringValue("httpProxyUser", ""),
							AppConfig.getInstance().getStringValue("httpProxyPassword", ""));
				}

				AppConfig.getInstance().saveConfig();

				request.setAttribute("errorMessage", "Values have been saved successfully");
				a();
				
			} catch (InvalidInputException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
				displayInternalServerError();
			}
			
		} else {
			// Default view: a new user manager from the factory supplies all repositories for the
			// page.
			UserManager um = UserManagerFactory.getInstance().createUserManager();
			request.setAttribute("filePaths", um.getAllRepositories());
			dispatchToJsp("AdminHome.jsp");
		}
	}
	
	
	/**
	 * Fills the form from stored values, not from the request, so after a save the page shows what
	 * was persisted along with any errorMessage set by the caller.
	 */
	private void a() {
		
		request.setAttribute("breadcrumbs", "Admin Console");
		request.setAttribute("showTabs.js", "true");
		request.setAttribute("httpPort", AppConfig.getInstance().getLongValue("httpPort", 0) + "");
		request.setAttribute("httpPort2", AppConfig.getInstance().getLongValue("httpPort2", 0) + "");
		request.setAttribute("httpPortSSL", AppConfig.getInstance().getLongValue("httpPortSSL", 0) + "");
		
		// SMTP details
		request.setAttribute("smtpServer", AppConfig.getInstance().getStringValue("smtpServer", ""));
		// The SMTP port falls back to 25 when unset, while the three HTTP ports above fall back to
		// 0.
		request.setAttribute("smtpPort", AppConfig.getInstance().getLongValue("smtpPort", 25) + "");
		request.setAttribute("smtpUser", AppConfig.getInstance().getStringValue("smtpUser", ""));
		request.setAttribute("smtpPassword", AppConfig.getInstance().getStringValue("smtpPassword", ""));
		request.setAttribute("smtpSecurity", AppConfig.getInstance().getStringValue("smtpSecurity", "None"));
		request.setAttribute("adminEmail", AppConfig.getInstance().getStringValue("adminEmail", ""));
		request.setAttribute("restrictAdminToLocalhost", SecurityManager.getInstance().getIPRestriction(2).equals("localhost") ? "checked" : "");
		
		// Checkbox attributes hold checked or an empty string; invalid-password alert, IP blocking
		// and manual-path alerts default to checked when unset, while the two read/write alerts
		// below default to unchecked.
		request.setAttribute("alertInvalidPassword", AppConfig.getInstance().getStringValue("alertInvalidPassword", "true").equals("true") ? "checked" : "");
		request.setAttribute("blockIP", AppConfig.getInstance().getStringValue("blockIP", "true").equals("true") ? "checked" : "");
		request.setAttribute("alertManualPath", AppConfig.getInstance().getStringValue("alertManualPath", "true").equals("true") ? "checked" : "");
		request.setAttribute(
				"alertWriteToReadOnly", 
				AppConfig.getInstance().getStringValue("alertWriteToReadOnly", "false").equals("true") 
					? "checked" 
					: "");
		request.setAttribute("alertReadFromWriteOnly", AppConfig.getInstance().getStringValue("alertReadFromWriteOnly", "false").equals("true") ? "checked" : ""); 
		
		// Proxy host
		request.setAttribute("httpProxyHost", AppConfig.getInstance().getStringValue("httpProxyHost", ""));
		// Proxy fields are read as raw strings, so an unset port shows as empty rather than 0.
		request.setAttribute("httpProxyPort", AppConfig.getInstance().getStringValue("httpProxyPort", ""));
		request.setAttribute("httpProxyPortSSL", AppConfig.getInstance().getStringValue("httpProxyPortSSL", ""));
		request.setAttribute("httpProxyHostBypass", AppConfig.getInstance().getStringValue("httpProxyHostBypass", ""));
		request.setAttribute("httpProxyUser", AppConfig.getInstance().getStringValue("httpProxyUser", ""));
		request.setAttribute("httpProxyPassword", AppConfig.getInstance().getStringValue("httpProxyPassword", ""));

		// Advanced admin is shown only with more than one level-2 user, e.g. exactly one such user
		// gives false.
		request.setAttribute("showAdvancedAdmin", SecurityManager.getInstance().getUserCountForALevel(2) > 1 ? "true"
				: "false");

		// The proxy tab appears when a proxy host is stored or when the request carries showProxy
		// with any value, even an empty one.
		if ((AppConfig.getInstance().getStringValue("httpProxyHost", "").length() > 0) 
				|| (request.getParameter("showProxy") != null) ) {
			request.setAttribute("showProxyTab", "true");
		}
		dispatchToJsp("ConfigMain.jsp");
	}
}
