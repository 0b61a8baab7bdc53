/*
 * Action listener that opens the client's settings on any action, ignoring the event.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SettingsListener implements ActionListener {
	private SyncrifyClient client;

	SettingsListener(SyncrifyClient client) {
		this.client = client;
	}
	public final void actionPerformed(ActionEvent e) {
		client.showSettings();
	}

}
