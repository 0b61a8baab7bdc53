/*
 * Listener that opens a fixed site address through the client's openServerUrl on every click, the
 * same route the help listener uses.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class HomePageListener implements ActionListener {

	private SyncrifyClient client;

	HomePageListener(SyncrifyClient client) {
		this.client = client;
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		client.openServerUrl("http://www.vendor.example");
	}
}
