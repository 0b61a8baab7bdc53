/*
 * Binds a fixed index to the client so that run later passes it to processIndex.
 */
package com.velronia.syncrify.client;

final class ClientIndexedRunnable implements Runnable {
	private final int index;
	private SyncrifyClient client;


	ClientIndexedRunnable(SyncrifyClient caller, int i) {
		this.client = caller;
		index = i;
	}

	@Override
	public void run() {
		client.processIndex(index);
	}
}
