/*
 * Action handler that calls addFilePlugin on its stored client whenever an action fires, without
 * reading the event.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ClientLogListener implements ActionListener {
	private SyncrifyClient client;

	ClientLogListener(SyncrifyClient bc) {
		client = bc;
	}

	public final void actionPerformed(ActionEvent event) {
		client.addFilePlugin();
		return;
	}
}
