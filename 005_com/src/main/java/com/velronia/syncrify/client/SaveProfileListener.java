/*
 * Action listener that saves the current profile through the client on any action.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SaveProfileListener implements ActionListener {
	private SyncrifyClient client;

	SaveProfileListener(SyncrifyClient client) {
		this.client = client;
	}

	public final void actionPerformed(ActionEvent e) {
		client.saveProfile();
	}

}
