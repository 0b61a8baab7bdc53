/*
 * Turns any action event into a call to client.showSettings(); the event object itself is never
 * examined.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Handles a Settings request
 */
final class SyncSettingsListener implements ActionListener {

	private SyncrifyClient client;

	SyncSettingsListener(SyncrifyClient client) {
		this.client = client;
	}


	@Override
	public void actionPerformed(ActionEvent e) {
		client.showSettings();
	}
}
