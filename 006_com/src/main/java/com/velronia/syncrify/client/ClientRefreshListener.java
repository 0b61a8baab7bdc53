/*
 * Action handler that passes its stored client to the static SyncrifyClient.refreshAllNodes for
 * each action event, without reading the event.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ClientRefreshListener implements ActionListener {
	private SyncrifyClient client;

	ClientRefreshListener(SyncrifyClient bc) {
		client = bc;
	}

	public final void actionPerformed(ActionEvent event) {
		SyncrifyClient.refreshAllNodes(client);
		return;
	}
}
