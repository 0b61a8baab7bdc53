package com.velronia.ajaxfe.util;

/**
 * Names the server that HostsFile answers for every host when one is provided.
 */
public interface ServerProvider {

	/**
	 * @return the server to use, or null to fall back to the hosts file
	 */
	String getServer();
}
