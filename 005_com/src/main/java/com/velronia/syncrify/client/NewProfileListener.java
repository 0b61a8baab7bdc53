/*
 * Action listener that starts creation of a new profile through the client on any action.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class NewProfileListener implements ActionListener {
	private SyncrifyClient client;

	NewProfileListener(SyncrifyClient client) {
		this.client = client;
	}
	public final void actionPerformed(ActionEvent e) {
		client.createProfile();
	}

}
