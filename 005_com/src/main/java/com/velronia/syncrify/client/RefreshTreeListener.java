/*
 * Action listener that asks the client to reload its file tree on any action.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RefreshTreeListener implements ActionListener {
	private SyncrifyClient client;

	RefreshTreeListener(SyncrifyClient client) {
		this.client = client;
	}

	public final void actionPerformed(ActionEvent e) {
		client.refreshTree();
	}
}
