/*
 * Defers a single call to the client's startSeeding until the runnable is executed.
 */
package com.velronia.syncrify.client;

final class RefreshTask implements Runnable {

	private SyncrifyClient client = null;

	RefreshTask(SyncrifyClient client) {
		this.client = client;
	}
	
	/**
	 * Calls startSeeding on the client.
	 */
	public void run() {
		client.startSeeding();
	}
}
