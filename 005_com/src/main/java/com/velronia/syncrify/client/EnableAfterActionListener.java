/*
 * Action listener that refreshes the client's controls into the editable state and enables the
 * save button after any action.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class EnableAfterActionListener implements ActionListener {
	private SyncrifyClient client;
	
	EnableAfterActionListener (SyncrifyClient client) {
		this.client = client;
	}
	
	public final void actionPerformed(ActionEvent e) {
		client.updateControls(true);
		client.saveButton.setEnabled(true);
	}
}
