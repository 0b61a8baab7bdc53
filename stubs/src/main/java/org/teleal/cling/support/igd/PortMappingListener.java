/*
 * Stand-in for the Cling UPnP library (org.teleal.cling), which no registry serves: just the
 * types and members the server calls. There is no UPnP router here, so a search finds none and
 * no port mapping is made.
 */
package org.teleal.cling.support.igd;

import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.registry.RegistryListener;
import org.teleal.cling.support.model.PortMapping;

/**
 * Maps the port on each Internet gateway device found; none is found here.
 */
public class PortMappingListener implements RegistryListener {
	protected final PortMapping portMapping;

	public PortMappingListener(PortMapping portMapping) {
		this.portMapping = portMapping;
	}

	protected void handleFailureMessage(String s) {
	}

	public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
	}

	public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception ex) {
		handleFailureMessage("Discovery failed: " + ex.getMessage());
	}

	public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
	}

	public void remoteDeviceUpdated(Registry registry, RemoteDevice device) {
	}

	public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
	}

	public void localDeviceAdded(Registry registry, LocalDevice device) {
	}

	public void localDeviceRemoved(Registry registry, LocalDevice device) {
	}

	public void beforeShutdown(Registry registry) {
	}

	public void afterShutdown() {
	}
}
