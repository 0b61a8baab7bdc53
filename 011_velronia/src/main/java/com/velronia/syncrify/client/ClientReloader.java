/*
 * Runnable whose run passes the stored client to the static SyncrifyClient.reloadProfile method.
 */
package com.velronia.syncrify.client;

final class ClientReloader implements Runnable {

	private SyncrifyClient client;

	ClientReloader(SyncrifyClient client) {
		this.client = client;
	}

	public void run() {
		SyncrifyClient.reloadProfile(client);
	}

}
