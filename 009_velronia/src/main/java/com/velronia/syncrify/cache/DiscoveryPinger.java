/*
 * Keeps one lazily created pinger that registers itself with the task scheduler when created. On
 * each run that is not skipped, and only if discovery is enabled, it builds a ping URL from the
 * configured subdomain, client ID, port and protocol and fetches it. The reply is parsed as XML,
 * and its success node decides whether success or the returned message is logged.
 */
package com.velronia.syncrify.cache;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.commons.util.xml.StringXmlConfig;
import com.velronia.sradef.config.AppConfig;

public final class DiscoveryPinger implements ScheduledTask {

	private static DiscoveryPinger instance = null;
	
	public static String getDiscoveryHost () {
		return AppConfig.getInstance().getStringValue("discoveryHost", "http://discovery.example/");
	}
	
	public static DiscoveryPinger getInstance() {
		if (instance == null) {
			instance = new DiscoveryPinger();
		}
		return instance;
	}
	
	@Override
	public final String getName() {
		return "DiscoveryPinger";
	}

	
	/**
	 * Scheduling starts only once getInstance first builds the instance, since this private
	 * constructor is the only place the task is registered.
	 */
	private DiscoveryPinger () {
		TaskScheduler.getInstance().addTask(this);
	}

	@Override
	public final void onSchedule(boolean skipped) {
		
		if (skipped) {
			return;
		}

		if (!AppConfig.getInstance().getBooleanValue("discoveryEnabled")) {
			return;
		}

		int ipConfig 			= AppConfig.getInstance().getIntValue("discoveryPort", 0);	// 0=default, 1=NOSSL, 2=SSL

		String subdomain 		= AppConfig.getInstance().getStringValue("discoverySubDomain", "");
		String clientID 		= AppConfig.getInstance().getStringValue("discoveryClientID", "");
		
		// Pick the port and protocol based on the configured mode
		int port = AppConfig.getInstance().getIntValue("httpPort", -2);
		// For example, discoveryPort 2 reads httpPortSSL and selects https, 1 reads httpPort2 over
		// http, and any other value keeps httpPort over http.
		boolean useSSL = false;
		if (ipConfig == 1) {	// NO SSL Server
			port = AppConfig.getInstance().getIntValue("httpPort2", -2);
			
		} else if (ipConfig == 2) {
			port = AppConfig.getInstance().getIntValue("httpPortSSL", -2);
			useSSL = true;
		}
		
		// If the server is not configured for discovery, won't ping. If the port is not positive, won't ping
		if (subdomain == null || subdomain.trim().length() == 0) {
			LoggingFW.log(10000, this, "Sub domain is empty. Won't ping");
			return;
		} 
		
		if (clientID == null || clientID.trim().length() == 0) {
			LoggingFW.log(10000, this, "ClientID is empty. Won't ping");
			return;
		}

		// Because of the -2 defaults above, a missing port key ends the run here without logging
		// anything.
		if (port <= 0) {
			return;
		}
		
		// Ping the discovery server with the subdomain, client ID, port and protocol
		String url = getDiscoveryHost() + "app"
				+ "?pd=product.example"
				+ "&pt=" +(useSSL ? "https" : "http")
				+ "&operation=ping"
				+ "&sd="+ subdomain
				+ "&ci="+ clientID
				+ "&pr="+ port;
		
		try {
			String rawUdpate = GenericUtils.fetchUrlContent(url);
			StringXmlConfig decoded = new StringXmlConfig(rawUdpate);
			// Only a success node whose text is exactly "true" counts as success; anything else
			// falls through to logging the message node.
			if (decoded.getNodeValueByName("success").equals("true")) {
				LoggingFW.log(10000, this, "Successfully pinged for discovery...");
				return;	
			}
			LoggingFW.log(30000, this, "Ping returned an error: " + decoded.getNodeValueByName("message"));
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, "Unable to send a ping to discovery service.");
		}
		return;
	}
}
