/*
 * Action listener that enables the client's save button on any action, so the current edits can be
 * saved.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class EnableButtonListener implements ActionListener {
	private SyncrifyClient client;
	EnableButtonListener(SyncrifyClient client) {
		this.client = client;
	}
	
	public final void actionPerformed(ActionEvent e) {
		client.saveButton.setEnabled(true);
	}
}
