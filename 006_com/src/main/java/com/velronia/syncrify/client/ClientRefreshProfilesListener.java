/*
 * Action handler that calls openAdditionalOptions on its stored client whenever an action fires,
 * without reading the event.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ClientRefreshProfilesListener implements ActionListener {
	private SyncrifyClient client;

	ClientRefreshProfilesListener(SyncrifyClient bc) {
		client = bc;
	}

	public final void actionPerformed(ActionEvent event) {
		client.openAdditionalOptions();		
	}
}
