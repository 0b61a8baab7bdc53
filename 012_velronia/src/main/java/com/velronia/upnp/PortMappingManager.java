/*
 * Lazily created singleton that asks a router to forward a TCP port, using the Cling UPnP library.
 * The constructor registers a PortMappingShutdownHook for this instance. addPortMapping builds a
 * PortMapping, starts a UpnpServiceImpl with a PortMappingRegistrar listener and begins a device
 * search; stop shuts that service down. The RegistryListener callbacks on this class only print or
 * do nothing.
 */
package com.velronia.upnp;

import org.teleal.cling.UpnpService;
import org.teleal.cling.UpnpServiceImpl;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.registry.RegistryListener;
import org.teleal.cling.support.model.PortMapping;

public final class PortMappingManager implements RegistryListener {

	private static PortMappingManager instance;
	/**
	 * Null until addPortMapping runs; stop checks for null.
	 */
	UpnpService upnpService = null;

	public static PortMappingManager getInstance() {
		if ( instance == null ) {
			instance = new PortMappingManager();
		}
		return instance;
	}
	
	private PortMappingManager() {
		// Registered once, because the private constructor runs only through the first getInstance
		// call.
		Runtime.getRuntime().addShutdownHook(new PortMappingShutdownHook(this));		
	}
	
	/**
	 * Adds a TCP port mapping on the router through UPnP and starts searching for devices.
	 */
	public final void addPortMapping(String applicationName, int httpPort, String userId) {
		// Arguments go to Cling's PortMapping as port, internal client, protocol and description,
		// so applicationName fills the internal-client slot and userId the description.
		PortMapping desiredMapping = new PortMapping(
												httpPort,
												applicationName, 
												PortMapping.Protocol.TCP, 
												userId);	
		
		// Each call replaces the field with a new service, so stop reaches only the service from
		// the most recent call.
		upnpService = new UpnpServiceImpl(new PortMappingRegistrar(desiredMapping));
		// Starts an asynchronous network search; devices found are reported to the
		// PortMappingRegistrar, not to this class.
		upnpService.getControlPoint().search();
	}


	/**
	 * Shuts down the UPnP service, if one was started.
	 */
	public final void stop() {
		// Calling stop before any addPortMapping does nothing.
		if ( upnpService != null ) upnpService.shutdown();
	}

	@Override
	public final void afterShutdown() {
		System.out.println("Shutdown of registry complete!");
	}
	
	@Override
	public final void beforeShutdown(Registry registry) {
		System.out.println("Before shutdown, the registry has devices: " + registry.getDevices().size());
	}
	
	@Override
	public final void localDeviceAdded(Registry registry, LocalDevice device) {
		System.out.println("Local device added: " + device.getDisplayString());
		
	}
	
	@Override
	public final void localDeviceRemoved(Registry registry, LocalDevice device) {
		System.out.println("Local device removed: " + device.getDisplayString());
	}
	
	@Override
	public final void remoteDeviceAdded(Registry registry, RemoteDevice device) {
	}

	@Override
	public final void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception e) {
	}

	@Override
	public final void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
	}

	@Override
	public final void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
	}

	@Override
	public final void remoteDeviceUpdated(Registry registry, RemoteDevice device) {
	}
}
