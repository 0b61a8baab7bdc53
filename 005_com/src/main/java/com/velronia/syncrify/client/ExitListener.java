/*
 * Action listener that asks the client to exit on any action, ignoring the event.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ExitListener implements ActionListener {
	private SyncrifyClient client;
	ExitListener(SyncrifyClient client) {
		this.client = client;
	}

	public final void actionPerformed(ActionEvent e) {
		client.exit();
	}	
}
