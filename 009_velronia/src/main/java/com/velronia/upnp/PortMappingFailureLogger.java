/*
 * Extends Cling's PortMappingListener, which handles the given port mapping, and sends each
 * failure message it reports to the log at INFO level under the UPNP category.
 */
package com.velronia.upnp;

import com.velronia.commons.util.logging.LoggingFW;

import org.teleal.cling.support.igd.PortMappingListener;
import org.teleal.cling.support.model.PortMapping;

public final class PortMappingFailureLogger extends PortMappingListener {

	public PortMappingFailureLogger(PortMapping portMapping) {
		super(portMapping);
	}

	@Override
	protected final void handleFailureMessage(String s) {
		LoggingFW.log(LoggingFW.INFO, "UPNP", "Upnp failure: " + s);
	}
	
}
