/*
 * Action listener that starts a restore through the client on any action, ignoring the event.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RestoreListener implements ActionListener {
	private SyncrifyClient client;

	RestoreListener(SyncrifyClient client) {
		this.client = client;
	}

	public final void actionPerformed(ActionEvent e) {
		client.restore();
	}	
}
