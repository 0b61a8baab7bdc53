/*
 * Runnable whose run simply calls the client's restoreAll method.
 */
package com.velronia.syncrify.client;

final class ClientRefreshTask implements Runnable {

	private SyncrifyClient client;

	ClientRefreshTask(SyncrifyClient client) {
		this.client = client;
	}

	public void run() {
		client.restoreAll();
	}
}
