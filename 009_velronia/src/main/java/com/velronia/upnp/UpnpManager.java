/*
 * Manages one Cling UPnP service that asks routers on the network for a TCP port mapping. The
 * instance is created on the first call to getInstance, and its constructor registers a
 * ShutdownHook that shuts the service down when the JVM exits. upnpService stays null until
 * startPortMapping creates it, and both the hook and shutdownService skip the shutdown while it is
 * null.
 */
package com.velronia.upnp;

import org.teleal.cling.UpnpService;
import org.teleal.cling.UpnpServiceImpl;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.registry.RegistryListener;
import org.teleal.cling.support.model.PortMapping;

public final class UpnpManager implements RegistryListener {

	/**
	 * Created on first use by getInstance and kept afterwards.
	 */
	private static UpnpManager instance = null;
	/**
	 * Package-private so that ShutdownHook can reach it.
	 */
	UpnpService upnpService = null;

	public static UpnpManager getInstance() {
	    if (instance == null)
	        instance = new UpnpManager();
	    return instance;
	}

	private UpnpManager() {
		// Registered once, because the constructor runs only when getInstance first creates the
		// instance.
		Runtime.getRuntime().addShutdownHook(new ShutdownHook(this));
	}

    @Override
    public final void afterShutdown() {
        // The registry callbacks only print to standard output.
        System.out.println("Shutdown of registry complete!");
    }

    @Override
    public final void beforeShutdown(Registry registry) {
        System.out.println("Before shutdown, the registry has devices: " + registry.getDevices().size());
    }

    @Override
    public final void localDeviceAdded(Registry registry, LocalDevice localDevice) {
        System.out.println("Local device added: " + localDevice.getDisplayString());
    }
    @Override
    public final void localDeviceRemoved(Registry registry, LocalDevice localDevice) {
        System.out.println("Local device removed: " + localDevice.getDisplayString());
    }

    
    /**
     * Starts port mapping.
     *  
     */
    public final void startPortMapping(String internalIPAddress, int portNumberToUse, String description) { 
		// The mapping uses the same number for the external and internal port, on the given
		// internal address.
		PortMapping desiredMapping = new PortMapping(portNumberToUse, internalIPAddress, PortMapping.Protocol.TCP, description);
		// The service's only listener is the failure logger created here, which receives the
		// discovery events.
		upnpService = new UpnpServiceImpl(new PortMappingFailureLogger(desiredMapping));
		// The search starts discovery of devices; the mapping is handled as they are found, not
		// within this call.
		upnpService.getControlPoint().search();
	}

    /**
     * Remote device events are ignored here.
     */
    @Override
	public final void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {}

	@Override
	public final void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception ex) {}

	@Override
	public final void remoteDeviceAdded(Registry registry, RemoteDevice device) {}

	@Override
	public final void remoteDeviceUpdated(Registry registry, RemoteDevice device) {}

	@Override
	public final void remoteDeviceRemoved(Registry registry, RemoteDevice device) {}

	/**
	 * Shuts down the service if it exists; before startPortMapping it does nothing.
	 */
	public final void shutdownService() {
		if (upnpService != null) {
			upnpService.shutdown();
		}
	}

}
