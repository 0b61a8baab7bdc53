/*
 * Answers client requests with short plain-text codes. With st=p it registers the host in
 * ClientRegistry and replies Ok, adding the timestamp for newer client builds. Otherwise it
 * reports license status: 1 unlicensed, 0 no host name, 2 already registered, 3 a free seat, 4 the
 * seat limit reached.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.handler.TextRequestHandler;
import com.velronia.syncrify.core.ClientRegistry;
import com.velronia.syncrify.core.LicenseChecker;

/**
 * This serves as handler to received clicks from client applications
 * 
 */
public class Click extends TextRequestHandler {

	@Override
	public boolean handle() {
		String cmd = request.getParameter("st");
		String hostName = request.getParameter("hn");
		String clientJavaVersion = request.getParameter("cbuild");
		String clientId = request.getParameter("cid");
		String macAddress = request.getParameter("nic");

		if(macAddress == null)
			macAddress = "-";
		
		int intClientJavaVersion;
		// A blank or unparseable build falls back to 452, which is below the 453 threshold, so
		// such clients get the plain Ok reply.
		if (clientJavaVersion == null || clientJavaVersion.trim().length() == 0) {
			// Default build number when the client sends none
			intClientJavaVersion = 452;
		}
		else {
			try {
				intClientJavaVersion = Integer.parseInt(clientJavaVersion);
			}
			catch (Throwable e) {
				LoggingFW.log(40000, this, "Invalid build number sent from client. " + clientJavaVersion);
				intClientJavaVersion = 452;
			}
		}
		if (cmd != null && cmd.equals("p")) {
			long time = System.currentTimeMillis();
			if (hostName == null || hostName.trim().length() == 0) {
				LoggingFW.log(40000, this, "Could not register client. Host name is blank.");
				displayText("Error");
				return true;
			}
			LoggingFW.log(20000, this, "Adding " + hostName);
			ClientRegistry.getInstance().register(hostName, String.valueOf(time), macAddress);

			// For example, cbuild=460 yields Ok-<time>, where time is the same value just stored
			// as the registration time.
			if (intClientJavaVersion >= 453) {
				displayText("Ok-" + time);
			}
			else {
				displayText("Ok");
			}
			return true;
		}
		LicenseChecker lic = new LicenseChecker();
		if (!lic.isLicensed()) {
			displayText("1");
			return true;
		}
		if (hostName == null || hostName.length() == 0) {
			displayText("0");
			return true;
		}
		// With this setting off, the client id is dropped, so only the host name and MAC address
		// reach the registration check.
		boolean bUseClientId = AppConfig.getInstance().getBooleanValue("UseClientIDForLic");
		if (!bUseClientId) {
			clientId = null;
		}
		if (ClientRegistry.getInstance().checkRegistration(hostName, clientId, macAddress)) {
			displayText("2");
			return true;
		}
		int count = ClientRegistry.getInstance().getClientCount();
		lic = new LicenseChecker();
		// With a limit of 5, a count of 4 gives 3 and a count of 5 gives 4.
		if (count < LicenseChecker.getMaxClients()) {
			displayText("3");
		}
		else
			displayText("4");
		return true;
	}
}
