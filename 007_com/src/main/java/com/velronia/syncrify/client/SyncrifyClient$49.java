/*
 * Runs SyncrifyClient.access$6500 for the client, then clears the busy cursor on the frame; the
 * cursor is cleared only if that call returns normally.
 */
package com.velronia.syncrify.client;

import javax.swing.JFrame;

import app.crypt.ClientUtils;

final class SyncrifyClient$49 implements Runnable {
	
	private SyncrifyClient client;
	private final JFrame frame;

	SyncrifyClient$49(SyncrifyClient client, JFrame frame) {
		super();
		this.client = client;
		this.frame = frame;
	}

	@Override
	public final void run() {
        SyncrifyClient.access$6500(client);
        ClientUtils.setBusyCursor(frame, false);
	}
}
