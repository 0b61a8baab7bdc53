/*
 * Runnable that appends its stored message to the client's log panel when run.
 */
package com.velronia.syncrify.client;

final class MessageUpdater implements Runnable {
	
	private SyncrifyClient client;
	private final String message;
	
	MessageUpdater(SyncrifyClient client, String message) {
		this.client = client;
		this.message = message;
	}

	public void run() {
		client.logPanel.append(message);
	}

}
