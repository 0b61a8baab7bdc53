/*
 * Defers a single call to the client's buildIndex, using the index captured at construction.
 */
package com.velronia.syncrify.client;

final class DeferredIndexTask implements Runnable {

	private SyncrifyClient client = null;
	private final int index;	
	
	DeferredIndexTask(SyncrifyClient client, int index) {
		this.client = client;
		this.index = index;
	}
	
	public void run() {
		client.buildIndex(this.index);
	}
}
