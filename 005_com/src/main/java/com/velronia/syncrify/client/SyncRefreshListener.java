/*
 * Routes any action event from the component it is registered on to client.refreshChanges(),
 * without reading the event's contents.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens and handles a Refresh request
 */
final class SyncRefreshListener implements ActionListener {
	private SyncrifyClient client;

	SyncRefreshListener(SyncrifyClient client) {
		this.client = client;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		client.refreshChanges();
	}

}
