/*
 * Maps the configured HTTP ports through UPnP. enablePorts chooses the address from httpIP or the
 * detected local IP, and skips mapping for 127.0.0.1. It then maps each of httpPort, httpPort2 and
 * httpPortSSL whose value is positive. startInBackground runs UpnpRestarter on a new thread. When
 * useUpnp is false, both entry points call stop.
 */
package com.velronia.syncrify.cache;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;

public final class UpnpManager {

	/**
	 * Maps the configured HTTP ports through UPnP. Nothing is mapped when the address is the loopback address.
	 */
	public final void enablePorts() {
		boolean enabled = AppConfig.getInstance().getBooleanValue("useUpnp");
		if (!enabled) {
			stop();
			return;
		}
		
		String localAddress = AppConfig.getInstance().getStringValue("httpIP");		
		if (localAddress == null || localAddress.trim().length() == 0) {
			localAddress = RegexUtil.getLocalIpAddress();
		}
		
		// Only this literal address is skipped; other forms of loopback still go on to mapping.
		if (localAddress.equals("127.0.0.1")) {
			return;
		}

		int port;
		// A missing port key defaults to -1, so that mapping is skipped.
		if ((port=AppConfig.getInstance().getIntValue("httpPort", -1)) > 0) {
			LoggingFW.log(LoggingFW.INFO, this, "Enabling UPnP on port " + port + ", IP: " + localAddress);
			com.velronia.upnp.UpnpManager.getInstance().startPortMapping(localAddress, port, "Syncrify-Http1");
		}
		if ((port=AppConfig.getInstance().getIntValue("httpPort2", -1)) > 0) {
			LoggingFW.log(LoggingFW.INFO, this, "Enabling UPnP on port " + port + ", IP: " + localAddress);
			com.velronia.upnp.UpnpManager.getInstance().startPortMapping(localAddress, port, "Syncrify-Http2");
		}
		if ((port=AppConfig.getInstance().getIntValue("httpPortSSL", -1)) > 0) {
			LoggingFW.log(LoggingFW.INFO, this, "Enabling UPnP on port " + port + ", IP: " + localAddress);
			com.velronia.upnp.UpnpManager.getInstance().startPortMapping(localAddress, port, "Syncrify-Https");
		}
	}
	
	public final void startInBackground() {
		if (!AppConfig.getInstance().getBooleanValue("useUpnp")) {
			stop();
			return;
		} else {
			Runnable r = new UpnpRestarter(this);
			Thread t = new Thread(r);
			t.start();
		}
	}
		
	/**
	 * Throwable is caught, so a failed UPnP shutdown never stops the caller.
	 */
	public final void stop() {
		try {
			com.velronia.upnp.UpnpManager.getInstance().shutdownService();
		} catch (Throwable e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to shutdown UPnP. " + e.getMessage());
		}
	}
	
}
