/*
 * Wraps the client as a Runnable whose run calls client.runClientTask().
 */
package com.velronia.syncrify.client;

final class ClientCallTask implements Runnable {
	private SyncrifyClient client;


	ClientCallTask(SyncrifyClient client) {
		this.client = client;
	}

	@Override
	public void run() {
		client.runClientTask();
	}
}
