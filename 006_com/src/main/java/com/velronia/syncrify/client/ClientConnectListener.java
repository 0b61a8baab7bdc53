/*
 * Action handler that passes its stored client to the static SyncrifyClient.testConnection
 * whenever an action fires, without reading the event.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ClientConnectListener implements ActionListener {
	private SyncrifyClient client;

	ClientConnectListener(SyncrifyClient bc) {
		client = bc;
	}

	public final void actionPerformed(ActionEvent event) {
		SyncrifyClient.testConnection(client);
		return;
	}
}
