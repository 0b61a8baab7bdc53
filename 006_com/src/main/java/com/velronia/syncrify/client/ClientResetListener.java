/*
 * Action handler that passes its stored client to the static SyncrifyClient.restoreSelectedFile
 * for each action event, without reading the event.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ClientResetListener implements ActionListener {
	private SyncrifyClient client;

	ClientResetListener(SyncrifyClient bc) {
		client = bc;
	}

	public final void actionPerformed(ActionEvent event) {
		SyncrifyClient.restoreSelectedFile(client);
		return;
	}
}
