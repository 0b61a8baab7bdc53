/*
 * Runnable that holds one progress value and applies it through SyncrifyClient.setProgressValue
 * when run.
 */
package com.velronia.syncrify.client;

final class ProgressSetter implements Runnable {

	private SyncrifyClient client;
	private final int value;

	ProgressSetter(SyncrifyClient client, int value) {
		this.client = client;
		this.value = value;
	}

	public void run() {
		SyncrifyClient.setProgressValue(client, this.value);
	}
}
