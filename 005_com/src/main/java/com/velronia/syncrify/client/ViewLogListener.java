/*
 * Action listener that shows the client's log on any action, ignoring the event.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ViewLogListener implements ActionListener {
	private SyncrifyClient client;

	ViewLogListener(SyncrifyClient client) {
		this.client = client;
	}
	public final void actionPerformed(ActionEvent e) {
		client.viewLog();
	}

}
