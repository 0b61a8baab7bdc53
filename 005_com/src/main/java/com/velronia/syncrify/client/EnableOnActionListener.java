/*
 * Action listener that enables the client's save button on any action, whatever its source or
 * command.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class EnableOnActionListener implements ActionListener {
	private SyncrifyClient client;
	EnableOnActionListener(SyncrifyClient client) {
		this.client = client;
	}
	
	public final void actionPerformed(ActionEvent e) {
		client.saveButton.setEnabled(true);
	}
}
