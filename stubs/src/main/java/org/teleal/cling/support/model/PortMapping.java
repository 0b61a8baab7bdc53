/*
 * Stand-in for the Cling UPnP library (org.teleal.cling), which no registry serves: just the
 * types and members the server calls. There is no UPnP router here, so a search finds none and
 * no port mapping is made.
 */
package org.teleal.cling.support.model;

public class PortMapping {

	public enum Protocol {
		TCP, UDP
	}

	private final int externalPort;
	private final String internalClient;
	private final Protocol protocol;
	private final String description;

	public PortMapping(int port, String internalClient, Protocol protocol, String description) {
		this.externalPort = port;
		this.internalClient = internalClient;
		this.protocol = protocol;
		this.description = description;
	}

}
