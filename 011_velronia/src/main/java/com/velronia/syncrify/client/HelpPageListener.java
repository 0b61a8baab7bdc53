/*
 * Listener that opens a fixed help page address through the client's openServerUrl on every click.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class HelpPageListener implements ActionListener {

	private SyncrifyClient client;

	HelpPageListener(SyncrifyClient client) {
		this.client = client;
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		client.openServerUrl("http://help.vendor.example/client.htm");
	}
}
