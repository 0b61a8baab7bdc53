/*
 * Runnable that stops UPnP, waits five seconds, and then re-enables the port mappings.
 */
package com.velronia.syncrify.cache;

import com.velronia.commons.util.GenericUtils;

final class UpnpRestarter implements Runnable {
	private UpnpManager manager;
	
	UpnpRestarter(UpnpManager m) {
		this.manager = m;
	}
	
	@Override
	public final void run() {
		manager.stop();
		
		GenericUtils.sleep(5*1000);
		
		manager.enablePorts();
	}
}
