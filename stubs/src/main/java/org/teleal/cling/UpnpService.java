/*
 * Stand-in for the Cling UPnP library (org.teleal.cling), which no registry serves: just the
 * types and members the server calls. There is no UPnP router here, so a search finds none and
 * no port mapping is made.
 */
package org.teleal.cling;

import org.teleal.cling.controlpoint.ControlPoint;

public interface UpnpService {

	ControlPoint getControlPoint();

	void shutdown();
}
