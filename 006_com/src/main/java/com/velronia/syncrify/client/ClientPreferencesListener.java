/*
 * Action handler that passes its stored client to the static SyncrifyClient.showOptions whenever
 * an action fires, without reading the event.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ClientPreferencesListener implements ActionListener {
	private SyncrifyClient client;

	ClientPreferencesListener(SyncrifyClient bc) {
		client = bc;
	}

	public final void actionPerformed(ActionEvent event) {
		SyncrifyClient.showOptions(client);
		return;
	}
}
