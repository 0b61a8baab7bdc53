package com.velronia.upnp;

final class ShutdownHook extends Thread {

	private UpnpManager manager;
	
	ShutdownHook(final UpnpManager mgr) {
		super();
		this.manager = mgr;
	}
	
	/**
	 * Code to execute upon shutdown.
	 * @see java.lang.Runnable#run()
	 */
	public final void run() {
		// Nothing was started, so there is nothing to stop on JVM exit.
		if (manager.upnpService == null)
			return;
		manager.upnpService.shutdown();
	}
}
