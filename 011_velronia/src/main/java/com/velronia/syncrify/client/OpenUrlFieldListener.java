/*
 * Listener that opens the text in the server URL field, read at click time, through the client's
 * openServerUrl.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OpenUrlFieldListener implements ActionListener {

	private SyncrifyClient client;

	OpenUrlFieldListener(SyncrifyClient client) {
		this.client = client;
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		client.openServerUrl(client.serverUrlField.getText());
	}
}
