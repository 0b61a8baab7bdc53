/*
 * Runnable that, when run, passes its stored client to SyncrifyClient.initGui and does nothing
 * else.
 */
package com.velronia.syncrify.client;

final class ClientInitRunnable implements Runnable {
	/** Client this task runs against */
	private SyncrifyClient client;

	ClientInitRunnable(SyncrifyClient bc) {
		client = bc;
	}

	public final void run() {
		SyncrifyClient.initGui(client);
	}
}
