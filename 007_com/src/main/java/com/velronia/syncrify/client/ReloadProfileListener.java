/*
 * Reloads the current profile when the action fires, but only while the frame is visible; clicks
 * on a hidden frame do nothing.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

import logging.Logger;

final class ReloadProfileListener implements ActionListener {

	private SyncrifyClient client;
	private final JFrame frame;

	ReloadProfileListener(SyncrifyClient client, JFrame frame) {
		super();
		this.client = client;
		this.frame = frame;
	}

	@Override
	public final void actionPerformed(ActionEvent actionEvent) {
		if (this.frame.isVisible()) {
			// Resetting the state to 0, which the log line calls DONT_KNOW, clears the remembered
			// server-side profile state before the reload runs.
			client.profileOnServerState = 0;
			Logger.log(Logger.DEBUG, "SyncrifyClient", "Resetting profile state to DONT_KNOW");
			SyncrifyClient.loadProfile(client, false, false, true);
		}
	}
}
