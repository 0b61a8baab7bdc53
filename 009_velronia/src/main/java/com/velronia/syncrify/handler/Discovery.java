package com.velronia.syncrify.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.StringXmlConfig;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.ConfigHolder;
import com.velronia.syncrify.cache.DiscoveryPinger;

public class Discovery extends SyncrifyHandler {
	/**
	 * Checks whether the sub-domain is available and registers it if so.
	 */
	private boolean checkSubDomainAndRegister (String subDomain, int port, int listeningPort, boolean isSsl) {
		String response;
		StringXmlConfig xh;
		
		// Null, blank, and names with inner spaces after trimming are rejected before any request
		// is sent.
		if (subDomain == null || subDomain.trim().length() == 0 || subDomain.trim().indexOf(' ') >= 0) {
			request.setAttribute("msg", "Value for Sub-domain must be a one-word name, without any spaces or punctuations.");
			return false;
		}
		
		String url = DiscoveryPinger.getDiscoveryHost() + "app?pd=product.example&operation=check&sd="+subDomain;
		
		try {
			response = GenericUtils.fetchUrlContent(url);
	
			xh = new StringXmlConfig(response);
			if (xh.hasDocument() ) {
				// Valid XML
				String result = xh.getNodeValueByName("status"); // true / false
	
				// Any status other than exactly "true" is reported as a taken name.
				if (result.equals("true")) {
					return registerSubDomain(subDomain, port, listeningPort, isSsl);
				} else {
					request.setAttribute("msg", "Sorry, this name is already taken. Please try another one.");
					showDiscoveryHome();
					return false;
				}
	
			} else {
				// something wrong happened
				displayError("Error", "An error occurred while communicating with Syncrify's web server. Please try again later.");
				return false;
			}
		} catch (VelroniaException ex) {
			// Nothing we can do
			dispatchToJsp("PortBlocked.jsp");
			return false;
		}
	}
	/**
	 * Registers the sub-domain and stores the discovery settings.
	 */
	private boolean registerSubDomain(String subDomain, int port, int listeningPort, boolean isSsl) {
		String response, tokenName, successValue, errorMsg, clientID;
		StringXmlConfig xh;
		
		
		tokenName = GenericUtils.generateToken(); // Generate token
		// A fresh token goes with every registration. The scheme follows isSsl, and the TCP port
		// actually listened on is sent as "pr".
		String url = DiscoveryPinger.getDiscoveryHost() + "app?pd=product.example&ttl=60&pt="+ (isSsl?"https":"http") +"&operation=register&mg="+tokenName+"&pr=" + listeningPort + "&sd="+subDomain;
	
		try {
			response = GenericUtils.fetchUrlContent(url);
	
			xh = new StringXmlConfig(response);
			successValue = xh.getNodeValueByName("success");  // either true or false
			clientID = xh.getNodeValueByName("clientID");
			errorMsg = xh.getNodeValueByName("message");
	
			// When setConfigValue reports false, the key is added with its type. All four values
			// are then saved at once before the pinger starts.
			if (successValue.equals("true")) {
				// Add clientID to config
				if (!AppConfig.getInstance().setConfigValue("discoveryClientID", clientID)) {
					AppConfig.getInstance().addConfigValue("discoveryClientID", clientID, ConfigHolder.CT_STRING);
				}
				if (!AppConfig.getInstance().setConfigValue("discoveryEnabled", "true")) {
					AppConfig.getInstance().addConfigValue("discoveryEnabled", "true", ConfigHolder.CT_BOOLEAN);
				}
				if (!AppConfig.getInstance().setConfigValue("discoverySubDomain", subDomain)) {
					AppConfig.getInstance().addConfigValue("discoverySubDomain", subDomain, ConfigHolder.CT_STRING);
				}
				// "discoveryPort" stores the selected index (0, 1 or 2), not a TCP port.
				if (!AppConfig.getInstance().setConfigValue("discoveryPort", String.valueOf(port))) {
					AppConfig.getInstance().addConfigValue("discoveryPort", String.valueOf(port), ConfigHolder.CT_LONG);
				}
				AppConfig.getInstance().saveConfig();
				
				// This is now registered, start the pinger now
				DiscoveryPinger.getInstance().run(false); 
	
				return true;
			} else if (successValue.equals("false")) {
				request.setAttribute("msg", "The server was not able to add the requested sub-domain. Please try again. "+
				"Contact the support department if the problem persists. Actual message is:<br><br>" + errorMsg);
				return true;
			} else {
				// something wrong happened
				displayInternalServerError();
				return false;
			}
		} catch (VelroniaException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
			displayInternalServerError();
			return false;
		} catch (InvalidInputException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
			displayInternalServerError();
			return false;
		}
	}
	/**
	 * 
	 * @see com.velronia.syncrify.handler.SyncrifyHandler#dealWithIt()
	 */
	@Override
	protected void dealWithIt() {
		String subtask = request.getParameter("st");
		if (subtask != null && subtask.equals("save")) {

			// Check to see if something has changed
			boolean changed;
			boolean enable = (request.getParameter("discoveryEnabled") != null);
			String subDomainName = request.getParameter("discoverySubDomain");

			// Current values
			boolean enableCurrent = AppConfig.getInstance().getBooleanValue("discoveryEnabled");
			String nameCurrent = AppConfig.getInstance().getStringValue("discoverySubDomain");

			// A missing or non-numeric "discoveryPort" throws NumberFormatException.
			int selectedPort = Integer.parseInt(request.getParameter("discoveryPort"));
			int currentPort =  AppConfig.getInstance().getIntValue("discoveryPort", 0);
			
			
			// Nothing changes only when the enable flag, the name ignoring case, and the port
			// index all match. A renamed sub-domain is registered only while discovery is enabled.
			changed = !(enableCurrent == enable && nameCurrent.equalsIgnoreCase(subDomainName) && currentPort == selectedPort);
			
			if (!changed) {
				showDiscoveryHome();
			} else if (!enable) {
				// Notify the server, then save configuration values
				disableDiscovery();
				try {
					if (!AppConfig.getInstance().setConfigValue("discoveryEnabled", "false")) {
						AppConfig.getInstance().addConfigValue("discoveryEnabled", "false", ConfigHolder.CT_BOOLEAN);
					}
				} catch (InvalidInputException e) {
					// XXX ignore error
				}
				AppConfig.getInstance().saveConfig();
				request.setAttribute("msg", "Values saved successfully");
				showDiscoveryHome();
			} else if (!nameCurrent.equalsIgnoreCase(subDomainName)) {
				// use selected sub domain name
				int listeningPort = AppConfig.getInstance().getIntValue("httpPort", -2);
				boolean listenOnSsl = false;
				if (selectedPort == 1) {
					listeningPort = AppConfig.getInstance().getIntValue("httpPort2", -2);
				} else if (selectedPort == 2) {
					listeningPort = AppConfig.getInstance().getIntValue("httpPortSSL", -2);
					listenOnSsl = true;
				}
				
				if (listeningPort <= 0) {
					request.setAttribute("msg", "Your server is not listening on the TCP/IP port you selected. Please select a different value and try again.");
					showDiscoveryHome();
				} else { 
					// A true return means no page has been produced yet, so one is shown here. A
					// false return means an error or message page was already dispatched.
					if (checkSubDomainAndRegister(subDomainName, selectedPort, listeningPort, listenOnSsl)) {
						showDiscoveryHome();
					}
				}
			} else {
				// Everything else was the same except port number
				try {
					if (!AppConfig.getInstance().setConfigValue("discoveryPort", String.valueOf(selectedPort))) {
						AppConfig.getInstance().addConfigValue("discoveryPort", String.valueOf(selectedPort), ConfigHolder.CT_LONG);
					}
					if (!AppConfig.getInstance().setConfigValue("discoveryEnabled", "true")) {
						AppConfig.getInstance().addConfigValue("discoveryEnabled", "true", ConfigHolder.CT_BOOLEAN);
					}
					AppConfig.getInstance().saveConfig();
			
					// This is now registered, start the pinger now
					DiscoveryPinger.getInstance().run(false); 
				} catch (InvalidInputException e) {
					// XXX - ignore this error
				}

				request.setAttribute("msg", "Values saved successfully");
				showDiscoveryHome();
			}
		} else if (subtask != null && subtask.equals("pingnow")) {
			DiscoveryPinger.getInstance().run(false);
			showDiscoveryHome();
		} else {
			showDiscoveryHome();
		}
	}
	/**
	 * Shows the discovery settings page.
	 */
	private void showDiscoveryHome() {
		String checked = AppConfig.getInstance().getBooleanValue("discoveryEnabled")?"checked":""; 
		// Concatenating with "" renders a missing value as the text "null".
		String name = AppConfig.getInstance().getStringValue("discoverySubDomain")+""; 
		String port = AppConfig.getInstance().getIntValue("discoveryPort", 0)+""; 
		request.setAttribute("discoveryEnabled", checked);
		request.setAttribute("discoverySubDomain", name);
		request.setAttribute("discoveryPort", port);
		dispatchToJsp("DiscoveryHome.jsp");
	}
	/**
	 * Tells the discovery server to disable the registered sub-domain.
	 */
	private void disableDiscovery() {
		String name = AppConfig.getInstance().getStringValue("discoverySubDomain");
		String clientId = AppConfig.getInstance().getStringValue("discoveryClientID");

		// Send discovery disable request
		String url = DiscoveryPinger.getDiscoveryHost() + "app?pd=product.example&operation=disable&sd="+name+"&ci="+clientId;

		String response;
		StringXmlConfig xh;

		try {
			response = GenericUtils.fetchUrlContent(url);

			xh = new StringXmlConfig(response);
			String successValue = xh.getNodeValueByName("success");  // either true or false
			// Here the comparison ignores case, while registration requires exactly "true".
			if (successValue.equalsIgnoreCase("true")) {
				// all good
				return;
			} else {
				LoggingFW.log(LoggingFW.ERROR, this, "Unable to disable discovery service. Error: " + xh.getNodeValueByName("message"));
				return;
			}
		} catch (VelroniaException ex) {
			// Nothing we can do
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to disable discovery. " + ex.getMessage());
			return;
		}
	}
}
