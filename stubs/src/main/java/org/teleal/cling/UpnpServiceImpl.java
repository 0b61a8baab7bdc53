/*
 * Stand-in for the Cling UPnP library (org.teleal.cling), which no registry serves: just the
 * types and members the server calls. There is no UPnP router here, so a search finds none and
 * no port mapping is made.
 */
package org.teleal.cling;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.registry.RegistryListener;

public class UpnpServiceImpl implements UpnpService {
	private final Registry registry = new Registry();
	private final ControlPoint controlPoint = new ControlPoint();
	private final RegistryListener[] listeners;

	public UpnpServiceImpl(RegistryListener... listeners) {
		this.listeners = listeners;
	}

	public ControlPoint getControlPoint() {
		return controlPoint;
	}

	public void shutdown() {
		for (int i = 0; i < listeners.length; i++)
			listeners[i].beforeShutdown(registry);
		for (int i = 0; i < listeners.length; i++)
			listeners[i].afterShutdown();
	}
}
