package com.velronia.syncrify.client.service;

/**
 * Pings the server in its own thread. It sets the pinging flag to true before pinging the server and it 
 * sets the flag to false when the pinging operation is complete.
 *
 */
final class ServerPinger implements Runnable {
	
	/** The service helper */ 
	private ServiceHelper helper;

	/**
	 * @param helper 
	 */
	ServerPinger(ServiceHelper helper) {
		this.helper = helper; 
	}
	
	@Override
	public final void run() {							
		
		// The flag is set inside this thread, after it starts, not by the thread that created it.
		this.helper.pinging = true;
		try {
			this.helper.pingServer();
			
		} catch (Throwable t) {
			// Errors are ignored
		} finally {
			// Cleared in finally so an exception from pingServer cannot block all later pings.
			this.helper.pinging = false;
		}																
		
	}
}
