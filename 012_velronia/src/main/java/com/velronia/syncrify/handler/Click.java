/*
 * Reads the status, host name, build, client id and network address parameters and answers with a
 * short text code. Status p registers the host unconditionally, keyed by the current time. Any
 * other status checks the license, the registry and the allowed client count, and answers 1, 0, 2,
 * 3 or 4.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.base.RequestHandler;
import com.velronia.syncrify.cache.EditionHelper;
import com.velronia.syncrify.cache.LicensedClientRegistry;

// Handles a click from a client application, records the client's host name or responds back based on if the client is licensed or not.
public class Click extends RequestHandler {
	public boolean handle() {
		String status      = request.getParameter("st");
		String hostName    = request.getParameter("hn");
		String clientBuild = request.getParameter("cbuild");
		String clientId    = request.getParameter("cid");
    	String macAddress  = request.getParameter("nic");
    	// After this the network address is never null; a missing nic parameter is stored and
    	// matched as "-".
    	if (macAddress == null) macAddress = "-";
		// A missing, blank or non-numeric cbuild is treated as 452, which takes the plain Ok reply
		// below.
		int build = 452; 
		if (clientBuild != null && clientBuild.trim().length() != 0) {
			// fall back to the default build on invalid input
			try {
				build = Integer.parseInt(clientBuild);
			} catch (Throwable e) {
				build = 452;
				LoggingFW.log(40000, this, "Invalid build number sent from client. " + clientBuild);
			}
		}
			
		if (clientId != null) clientId = clientId.trim();
		
		if (status != null && status.equals("p")) {
			if (hostName == null || hostName.trim().length() == 0) {
				LoggingFW.log(40000, this, "Could not register client. Host name is blank.");
				displayText("Error");
			} else {
				long now = System.currentTimeMillis();
				LoggingFW.log(20000, this, "Adding " + hostName);
				LicensedClientRegistry.getInstance().addClient(hostName, String.valueOf(now), macAddress);
				
				// Newer builds receive a unique id, which is an epoch in ms.
				if (build < 453) {
					displayText("Ok");
				} else {
					// With cbuild 500 and now 1000 the reply is Ok-1000, the same value passed as
					// the second argument of addClient above.
					displayText("Ok-" + now);
				}
			}
		} else {
			EditionHelper editionHelper = new EditionHelper();
			boolean allowClientIdForLicensing = true;
			if (!editionHelper.isLicenseValid()) {
				displayText("1");
			} else if (hostName == null || hostName.length() == 0) {
				displayText("0");
			} else {
				
				if (AppConfig.getInstance().isConfigured("UseClientIDForLic")) {
					allowClientIdForLicensing = AppConfig.getInstance().getBooleanValue("UseClientIDForLic");
				} 
				
				// When UseClientIDForLic is configured false, the client id is dropped from both
				// the registry lookup and the registration below. If the setting is not
				// configured, the id stays allowed.
				if (!allowClientIdForLicensing) clientId = null;
				if (LicensedClientRegistry.getInstance().isRegistered(hostName, clientId, macAddress)) {
					displayText("2");
				} else {
					int currentCount = LicensedClientRegistry.getInstance().getClientCount();
					int allowedCount = new EditionHelper().getAllowedClientCount();
					// With a non-empty client id, a free slot is filled at once and answered with
					// 2. Without an id, a free slot only gives 3, and a full registry, such as 5
					// of 5, gives 4.
					if (allowClientIdForLicensing && clientId != null && clientId.isEmpty() == false && currentCount < allowedCount) {
						LoggingFW.log(20000, this, "Adding " + hostName);
						LicensedClientRegistry.getInstance().addClient(hostName, clientId, macAddress);
						displayText("2");
					} else if (currentCount < allowedCount) {
						displayText("3");
					} else {
						displayText("4");
					}
				}
			}
		}
		return true;
	}
}
