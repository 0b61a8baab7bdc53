/*
 * Action listener that shows the client's about information whenever any action reaches it,
 * ignoring the event's details.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class AboutListener implements ActionListener {
	private SyncrifyClient client;

	AboutListener(SyncrifyClient client) {
		this.client = client;
	}
	public final void actionPerformed(ActionEvent e) {
		client.showAbout();
	}

}
