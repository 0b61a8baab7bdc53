/*
 * Action handler that calls addScriptPlugin on its stored client for each action event, without
 * reading the event's contents.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ClientLogoutListener implements ActionListener {
	private SyncrifyClient client;

	ClientLogoutListener(SyncrifyClient bc) {
		client = bc;
	}

	public final void actionPerformed(ActionEvent event) {
		client.addScriptPlugin();
		return;
	}
}
