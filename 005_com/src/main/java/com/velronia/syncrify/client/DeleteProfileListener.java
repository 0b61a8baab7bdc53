/*
 * Action listener that hands every triggering action to the client's profile deletion, ignoring
 * the event's details.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DeleteProfileListener implements ActionListener {
	private SyncrifyClient client;

	DeleteProfileListener(SyncrifyClient client) {
		this.client = client;
	}
	public final void actionPerformed(ActionEvent e) {
		client.deleteProfile();
	}

}
