/*
 * Bridges a Swing action to the client: every fired action, whatever its source or command, calls
 * client.syncNow().
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Handles a "Sync" action
 */
final class SyncActionListener implements ActionListener {
	private SyncrifyClient client;
	
	SyncActionListener(SyncrifyClient client) {
		this.client = client;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		client.syncNow();
	}
}
