/*
 * Runs the first-run setup wizard as a sequence of pages chosen by the "st" request parameter.
 * handle() routes each step to a JSP, and before that it sends every request to the configuration
 * page once the InitialSetupComplete config flag is true. The steps create the admin user, store
 * the administrator email, suggest SMTP settings from the email domain, save the SMTP form, and
 * then set up the local firewall and UPnP. Steps share state through request attributes read by
 * the JSPs and through the session attribute Port80IsAvailable, which is written in step2 and read
 * later by saveSmtp and showLastPage. The setup is only marked complete by showLastPage(true).
 */
package com.velronia.syncrify.handler;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.net.mail.EmailValidator;
import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DNSLookup;
import com.velronia.commons.util.net.MxRecord;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.ConfigHolder;
import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.syncrify.cache.UpnpManager;
import com.velronia.syncrify.firewall.FirewallManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.List;

public class InitialSetup extends AbstractPageHandler {


	/**
	 * Puts the suggested port, host and user into request attributes under the names that the SMTP
	 * form page reads back.
	 */
	private void setSmtpAttributes(int port, String smtpServer, String user, boolean starttlsSupported) {
		request.setAttribute("smtpServerPort", port);
		request.setAttribute("smtpServerHost", smtpServer);
		request.setAttribute("STARTTLSSupported", "true");
		request.setAttribute("smtpUser", user);
	}
	
	/**
	 * Tries to connect to port 80 on the local address with a 500 ms timeout.
	 * The argument is not used.
	 * @return true if the connection succeeded
	 */
	private static boolean isPort80Reachable(int TIMEOUT){
	    try {
	        Socket s = new Socket();
	        SocketAddress sa = new InetSocketAddress(RegexUtil.getLocalIpAddress(), 80);
	        s.connect(sa, 500);
	        s.close(); 
	        return true;
	    } catch (IOException e) {
	        return false;
	    }
	}

	
	private void showSecondPage(){
		// On Linux the restrict-to-localhost checkbox starts unchecked. On any other OS the
		// attribute carries the HTML checked marker, so the box starts ticked.
		if ( OsDetector.isLinux() ) {
			request.setAttribute("restrictToLocalHost", "");
		} else {
			request.setAttribute("restrictToLocalHost", "checked='checked'");
		}
		dispatchToJsp("SetupSecondPage.jsp");
	}

	/**
	 * With includeFWLaunch it marks the setup complete and builds the connection link or links for
	 * the page. Without it the page is rendered and no config is changed.
	 */
	private void showLastPage( boolean includeFWLaunch){
		
		request.setAttribute("showAjaxOpenFileDlg.css", "true");
		
		if ( includeFWLaunch ){

			boolean is80Avail = false;
			// A missing session flag, for example when step2 was never visited in this session, is
			// treated the same as "false".
			if ( request.getSession().getAttribute("Port80IsAvailable") != null ) {
				if ( request.getSession().getAttribute("Port80IsAvailable").toString().equals("true") ) {
					is80Avail = true;
					
				}
				
			}
	
			String host = request.getHeader("host");
			String port = "";
			// Keeps the port the browser used, but only a colon plus one to five digits. For
			// example "host:8080" gives ":8080", "host:abc" gives "", and a host with no colon
			// gives "".
			if ( host.indexOf(':') > 0 ){
				port = host.substring(host.indexOf(':'));  // Port the user entered
				if ( !port.matches(":\\d{1,5}") ) {
					port = "";
				}
			}
			
			// url repeats the port from the request, while url80 has no port and so relies on the
			// HTTP default of 80.
			String url = "http://" + RegexUtil.getHostName2(true) + port;
			String url80 = "http://" + RegexUtil.getHostName2(true);
				
			String txt = "";
			
			try {
				// Falls back to setConfigValue when addConfigValue returns false. Once this flag
				// is saved, handle() forwards every later request to the config page.
				if ( !AppConfig.getInstance().addConfigValue("InitialSetupComplete", "true", ConfigHolder.CT_BOOLEAN)){
					AppConfig.getInstance().setConfigValue("InitialSetupComplete", "true");
				}
				// When port 80 is flagged as available, its link is listed first, and "2ports"
				// tells the page that two links follow.
				if ( is80Avail ) {
					request.setAttribute("2ports", "true");
					txt += "<a href='" + url80 + "'>" + url80 + "</a><br>";
				}
				AppConfig.getInstance().saveConfig();
			} catch (InvalidInputException e) {
				LoggingFW.log( LoggingFW.ERROR, this, e.getMessage());
			}
	
			
			txt += "<a href='" + url + "'>" + url + "</a>"; 
			
			request.setAttribute( "connUrl", txt);
		}

		dispatchToJsp("SetupLastPage.jsp");
	}

	
	
	/**
	 * Fills in suggested SMTP settings for the administrator's email address.
	 */
	private void configureSmtpForEmail( String email ){
		// Splits the address into domain and local part. A null domain becomes "" so that the
		// equalsIgnoreCase checks and the MX lookup still run.
		String domain = EmailValidator.getDomain(email);
		String user = EmailValidator.getLocalPart(email);
		
		if ( domain == null ) {
			domain = "";
		}
		
		// Well-known mail providers get fixed settings so the user
		// does not have to look them up during the initial setup
		if ( domain.equalsIgnoreCase("gmail.com") || domain.equalsIgnoreCase("googlemail.com")){
			setSmtpAttributes( 587, "smtp.gmail.com", email, true );
			return;
			
		} else if ( domain.equalsIgnoreCase("hotmail.com") ){
			setSmtpAttributes( 587, "smtp.live.com", email, true);
			return;
			
		}else if ( domain.equalsIgnoreCase("yahoo.com") ){
			setSmtpAttributes( 587, "smtp.mail.yahoo.com", user, true);
			return;
			
		} else {
			// Look for the MX for the mail server
			List<MxRecord> mxRecords = DNSLookup.lookupMxRecords(null, domain);
			if ( mxRecords.size() > 0 ) {
				for (MxRecord mxRecord : mxRecords) {
					// Try the common ports 587, 25, in this order
					if ( tryMailServer(mxRecord, 587)){
						return;
					}
					
					if ( tryMailServer(mxRecord, 25)){
						return;
					}
				}
			} else {
				// No records were found. Do nothing
				return;
			}
		}
	}
	


	/**
	 * Uses the MX record's string form as the host. probeServer returns bit flags: 0 means
	 * unreachable, and the port is accepted only if the bit with value 4 is set. For example, 5 &
	 * 4 = 4 is accepted, while 3 & 4 = 0 is rejected. On success the attributes get this host and
	 * port with an empty user.
	 */
	private boolean tryMailServer(MxRecord mxRecord, int port) {
		String smtpServer = mxRecord.toString();
		
		new EmailValidator();
		// Probe the host to see if the port is open
		int probeResult = EmailValidator.probeServer( smtpServer, port );
		if ( probeResult == 0 ){
			// The host was not reachable at all. No need to proceed further
			return false;
		} else {
			if ( (probeResult & 4) == 4 ){
				// Set the parameters
				setSmtpAttributes(port, smtpServer, "", true);
				
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Every branch returns true. A missing or unknown "st" shows the first page.
	 */
	@Override
	public boolean handle() {
		
		// If the setup is already completed, then redirect to the configuration page
		if ( AppConfig.getInstance().getBooleanValue("InitialSetupComplete") ){
			worker.forward("config", request, response);
			return true;
		}
		
		request.setAttribute("hideForms", "true");
		
		String step = request.getParameter("st");
		if ( step != null && step.equals("step2")){
			showSecondPage();

			
			// Now store the port 80 status in the session
			long t1 = System.currentTimeMillis();
			if ( t1 > 0 ) {
				// The value stored here is what saveSmtp and showLastPage later read to decide
				// about port 80.
				request.getSession().setAttribute("Port80IsAvailable", "false");
			} else {
				
				boolean port80Reachable = isPort80Reachable(80);
				if ( port80Reachable ){
					request.getSession().setAttribute("Port80IsAvailable", "false");
				} else {
					request.getSession().setAttribute("Port80IsAvailable", "true");
				}
				LoggingFW.log( LoggingFW.INFO, this, "Port 80 is " + ( (port80Reachable) ? "not available" : "available" ) + ". Checked in " + (System.currentTimeMillis() - t1) + " milliseconds." );
			}
		} else if ( step != null && step.equals("step3")){
			String password1 = request.getParameter("password1");
			String password2 = request.getParameter("password2");
			String restrictToLocalhost = request.getParameter("restrictToLocalhost");
			
			// Whitespace-only passwords are rejected, but the untrimmed password1 is what gets
			// stored.
			if ( password1 == null || password1.trim().length() == 0 || password2 == null || password2.trim().length() == 0) {
				request.setAttribute("errorMessage", "Password cannot be left blank.");
				showSecondPage();
			} else {
				if ( !password1.equals(password2) ) { // Values don't match
					request.setAttribute("errorMessage", "The two values for the password do not match. Please try again.");
					showSecondPage();
				} else {
					// Create the admin user
					com.velronia.sradef.config.SecurityManager.getInstance().addUser("admin", password1, restrictToLocalhost, 2);
					com.velronia.sradef.config.SecurityManager.getInstance().saveConfig();
					
					// Next page asks for the administrator's email address
					dispatchToJsp("SetupThirdPage.jsp");
				}
				
			}
			
		} else if ( step != null && step.equals("step4")){
			showLastPage(true);
			
		} else if (step != null && step.equals("stepSmtp")) {
			String email = request.getParameter("adminEmail");
			
			// An invalid address shows the email page again with the error message.
			if ( email == null || !EmailValidator.isValidEmail(email)) {
				request.setAttribute("errorMessage", "Administrator's email address is not valid. Please try again.");
				dispatchToJsp("SetupThirdPage.jsp");
				return true;
			} else {
				
				try {
					// The email is stored before the SMTP suggestion runs, and a failure to store
					// it is only logged, so the wizard still moves on to the SMTP page.
					if ( !AppConfig.getInstance().setConfigValue("adminEmail", email)){
						AppConfig.getInstance().addConfigValue("adminEmail", email, ConfigHolder.CT_STRING);
					}
				} catch (InvalidInputException e) {
					LoggingFW.log( LoggingFW.ERROR, this, e.getMessage(), e);
				}
				
				// Try populating the parameters
				configureSmtpForEmail( email );
				
				// We are done here
				dispatchToJsp("SetupFourthPage.jsp");
				return true;
			}
			
		} else if (step != null && step.equals("saveSmtp")) {
			String server = request.getParameter("smtpServerHost");
			String port = request.getParameter("smtpServerPort");
			String user = request.getParameter("smtpUser");
			String pass = request.getParameter("smtpPassword");
			String starttls = request.getParameter("security");
			
			// The server is required. The user is optional, but a password is needed whenever a
			// user is given.
			if ( server == null || server.trim().length() <= 0 ) {
				forwardParams( request, response );
				request.setAttribute("errorMsg", "SMTP Server cannot be empty");
				dispatchToJsp("SetupFourthPage.jsp");
				return true;
			}
			
			if ( user != null && user.trim().length() > 0 && (pass == null || pass.trim().length() == 0)){
				forwardParams( request, response );
				request.setAttribute("errorMsg", "Password cannot be empty when SMTP User is specified");
				dispatchToJsp("SetupFourthPage.jsp");
				return true;
			}
			
			try {
				if ( !AppConfig.getInstance().setConfigValue("smtpServer", server)){
					AppConfig.getInstance().addConfigValue("smtpServer", server, ConfigHolder.CT_STRING);
				}
				
				if ( !AppConfig.getInstance().setConfigValue("smtpPort", port)){
					AppConfig.getInstance().addConfigValue("smtpPort", port, ConfigHolder.CT_LONG);
				}

				if ( !AppConfig.getInstance().setConfigValue("smtpSecurity", starttls)){
					AppConfig.getInstance().addConfigValue("smtpSecurity", starttls, ConfigHolder.CT_STRING);
				}
				
				
				// User and password are written only when a user is given. Otherwise any values
				// stored earlier are left as they were.
				if ( user != null && user.trim().length() > 0 ){
					// SMTP User
					if ( !AppConfig.getInstance().setConfigValue("smtpUser", user)){
						AppConfig.getInstance().addConfigValue("smtpUser", user, ConfigHolder.CT_STRING);
					}

					// SMTP Password
					if ( !AppConfig.getInstance().setConfigValue("smtpPassword", pass)){
						AppConfig.getInstance().addConfigValue("smtpPassword", pass, ConfigHolder.CT_STRING);
					}
				}
				
				
				// One save covers all the values above. An exception from any call skips the calls
				// after it and the save.
				AppConfig.getInstance().saveConfig();
			} catch (InvalidInputException e) {
				LoggingFW.log( LoggingFW.ERROR, this, e.getMessage(), e);
			}
			

			// Set the server to the port 80. 
			try {
				boolean is80Avail = false;
				if ( request.getSession().getAttribute("Port80IsAvailable") != null ) {
					if ( request.getSession().getAttribute("Port80IsAvailable").toString().equals("true") ) {
						is80Avail = true;
						
					}
					
				}
				
				// Set after the saveConfig call above. showLastPage(true) calls saveConfig again
				// later in the wizard.
				if ( is80Avail ) {
					if ( !AppConfig.getInstance().setConfigValue("httpPort", "80")){
						AppConfig.getInstance().addConfigValue("httpPort", "80", ConfigHolder.CT_LONG);
					}
				}
			} catch (InvalidInputException e1) {
				// Ignored; the current HTTP port stays in use
			}
			
			// Go to the local firewall and get the status
			int fwState = FirewallManager.getInstance().isFirewallEnabled();
			
			// Maps the firewall state for the page: 1 becomes "1", 200 becomes "2", and any other
			// value becomes "3".
			if ( fwState == 1 ) {
				request.setAttribute("configLocalFW", "1");
			} else if ( fwState == 200 ) {
				request.setAttribute("configLocalFW", "2");
			} else {
				request.setAttribute("configLocalFW", "3");
			}
			
			// Firewall screen
			dispatchToJsp("SetupFW.jsp");
			return true;
			
		} else if (step != null && step.equals("step5")){
			showLastPage(true);
		} else if ( step != null && step.equals("saveUpnp")){
			
			boolean configFw = false;
			boolean configLocal = false;
			String dummy = "";
			
			// The configFW and configFWLocal parameters act as checkbox flags, where only their
			// presence matters.
			if ( request.getParameter("configFW") != null ) {
				configFw = true;
			}
			if ( request.getParameter("configFWLocal") != null ) {
				configLocal = true;
			}
			dummy = request.getParameter("configLocal");
			
			
			// Configure the local firewall if requested
			if ( configLocal ) {
				// The local firewall ports are opened only when configFWLocal was sent and
				// configLocal equals "1".
				if ( dummy != null && dummy.equals("1")){
					FirewallManager.getInstance().enableSyncrifyPorts();
				}
			}
			
			// Configure UPnP
			if ( configFw ){
				try {
					// If this config call throws, enablePorts is skipped. The useUpnp value is
					// saved by the saveConfig in showLastPage(true).
					if ( !AppConfig.getInstance().setConfigValue("useUpnp", "true")){
						AppConfig.getInstance().addConfigValue("useUpnp", "true", ConfigHolder.CT_BOOLEAN);
					}
					
					UpnpManager um = new UpnpManager();
					um.enablePorts();
				} catch (InvalidInputException e) {
					// Ignored
				}
				
			}
			
			showLastPage(true);
			
		} else if ( step != null && step.equals("justLast")){
			// Shows the last page without marking the setup complete, so the wizard can still be
			// reached afterwards.
			showLastPage(false);
		} else {
			dispatchToJsp("SetupFirstPage.jsp");
		}
		
		return true;
	}
}
