package com.velronia.syncrify.cache;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FormatUtil;
import com.velronia.commons.util.json.JsonResponse;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.sradef.config.AppConfig;

/**
 * This class pings the discovery service so that it knows how this server
 * can be reached.
 * 
 */
public final class DiscoveryPinger implements ScheduledTask {

	private static DiscoveryPinger instance = null;

	public static String getDiscoveryHost() {
		return AppConfig.getInstance().getStringValue("discoveryHost", "http://discovery.example/");
	}

	/**
	 * Returns the only instance of this class
	 * 
	 * @return this
	 */
	public static DiscoveryPinger getInstance() {
		// The first call creates the instance, and the constructor registers it with the
		// scheduler.
		if (instance == null) {
			instance = new DiscoveryPinger();
		}
		return instance;
	}

	/**
	 * Prevents other classes from instantiating it.
	 */
	private DiscoveryPinger() {
		super();
		// Register with TaskScheduler
		TaskScheduler.getInstance().addTask(this);
	}

	/**
	 * @return name
	 * @see ScheduledTask#getName()
	 */
	@Override
	public final String getName() {
		return "DiscoveryPinger";
	}

	/**
	 * This job gets called periodically to ping discovery host
	 * 
	 * @param forced when true, nothing is done
	 * @see ScheduledTask#run(boolean)
	 */
	@Override
	public final void run(boolean forced) {
		// Forced runs do nothing; only scheduled runs ping.
		if (forced) {
			return;
		}

		// Is discovery enabled?
		if (!AppConfig.getInstance().getBooleanValue("discoveryEnabled")) {
			return;
		}

		String subDomain = AppConfig.getInstance().getStringValue("discoverySubDomain", "");
		int portIdentifier = AppConfig.getInstance().getIntValue("discoveryPort", 0);
		String clientIDB64 = AppConfig.getInstance().getStringValue("discoveryClientID", "");
		// With the default of -2, an unset port fails the port > 0 check below, so no ping is
		// sent.
		int port = AppConfig.getInstance().getIntValue("httpPort", -2);
		String protocol = "http";

		// 1 selects httpPort2, 2 selects httpPortSSL over https, and any other value keeps
		// httpPort over http.
		if (portIdentifier == 1) {
			port = AppConfig.getInstance().getIntValue("httpPort2", -2);
		} else if (portIdentifier == 2) {
			port = AppConfig.getInstance().getIntValue("httpPortSSL", -2);
			protocol = "https";
		}

		// Sub domain is must
		if (subDomain == null || subDomain.trim().length() == 0) {
			LoggingFW.log(LoggingFW.DEBUG, this, "Sub domain is empty. Won't ping");
			return;
		}
		if (clientIDB64 == null || clientIDB64.trim().length() == 0) {
			LoggingFW.log(LoggingFW.DEBUG, this, "ClientID is empty. Won't ping");
			return;
		}
		if (port > 0) {
			String requestUrl = getDiscoveryHost() + "app?pd=product.example&pt=" + protocol + "&operation=ping&sd=" + subDomain + "&ci="
					+ clientIDB64 + "&pr=" + port;
			try {
				String data = FormatUtil.fetchUrl(requestUrl);

				// Parse the reply and check the success flag
				JsonResponse result = new JsonResponse(data);
				String success = result.getValue("success");
				// Any value other than "true" is treated as a failure and its message is logged.
				if (success.equals("true")) {
					LoggingFW.log(LoggingFW.DEBUG, this, "Successfully pinged for discovery...");
					return;
				}

				// In case of failure, the server will reply:
				String error = result.getValue("message");
				LoggingFW.log(LoggingFW.WARN, this, "Ping returned an error: " + error);

			} catch (VelroniaException e) {
				LoggingFW.log(LoggingFW.ERROR, this, "Unable to send a ping to discovery service.");
			}
		}
	}
}
