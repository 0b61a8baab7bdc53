/*
 * Answers pings sent with st=sp by parsing the pd data into a session for the calling client and
 * replying with the XML of the matching registry session. A session that is found may be told to
 * update the client's host name, and it gets a password update. An unknown client gets a new
 * session with command 4. Invalid data is answered with the XML of an empty session. For any other
 * status, nothing is written here.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.base.RequestHandler;
import com.velronia.syncrify.clients.ActiveClientRegistry;
import com.velronia.syncrify.server.AdminSession;

public class ClientPinger extends RequestHandler {
	public boolean handle() {

		String status = this.request.getParameter("st");
		if (status != null && status.equals("sp")) {

			String data = this.request.getParameter("pd");

			AdminSession asFromClient = new AdminSession();
			asFromClient.parse(data);
			asFromClient.setRemoteAddress(this.request.getRemoteAddr());
			asFromClient.setConnectingUrl(this.getConnectingUrl());
			LoggingFW.log(10000, this, data);

			if (asFromClient.isValid()){
				AdminSession asFromRegistry = null;
				asFromRegistry = ActiveClientRegistry.getInstance().lookup(asFromClient);
				if (asFromRegistry != null) {
					String currentHostName = this.getConnectingUrl();
					String currentIP       = this.request.getRemoteAddr();
					String preferredHost;
					// handles change in host names sent to client 
					if (asFromRegistry.getCommand() == 1
						&& ((preferredHost = AppConfig.getInstance().getStringValue("preferredHostNameForClients")) != null
							&& preferredHost.trim().isEmpty() == false 
							&& preferredHost.equalsIgnoreCase(currentHostName) == false)) {
						
						LoggingFW.log(20000, asFromRegistry, "Sending a request to " + currentIP + " to update its host name from " + currentHostName + " to " + preferredHost);
						String ex = "1|" + preferredHost + "|" + currentHostName;
						asFromRegistry.setCommand(6);
						asFromRegistry.setCommandData(ex);
						
					}
				}
				if (asFromRegistry != null) {
					asFromRegistry.sendPasswordUpdate(this.getConnectingUrl(), this.request.getRemoteAddr());
				}

				if (asFromRegistry == null) {
					asFromRegistry = new AdminSession();
					asFromRegistry.setCommand(4);
				}

				// The client session is run against the registry session before that session is
				// turned into the XML reply.
				asFromClient.runAdminSession(asFromRegistry);
				this.displayXML(asFromRegistry.toXml());

			} else {
				LoggingFW.log(20000, this, "Invalid ping sent from " + this.request.getRemoteAddr() + ". Data: " + data);
				AdminSession as = new AdminSession();
				this.displayXML(as.toXml());
			}

		}
		return true;
	}
}
