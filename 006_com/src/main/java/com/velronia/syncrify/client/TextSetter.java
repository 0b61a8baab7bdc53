/*
 * Deferred update that puts the captured string into the main text of the client's quota label.
 */
package com.velronia.syncrify.client;

final class TextSetter implements Runnable {

	private SyncrifyClient client = null;
	private final String text;

	TextSetter(SyncrifyClient client, String text) {
		this.client = client;
		this.text = text;
	}

	public void run() {
		this.client.quotaLabel.setMainText(this.text);
	}
}
