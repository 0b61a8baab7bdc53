/*
 * Forwards every action event, regardless of source or command string, to client.updateSyncrify();
 * the event is otherwise unused.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens to and handles an "Update" request
 */
final class SyncUpdateListener implements ActionListener {

	private SyncrifyClient client;

	SyncUpdateListener(SyncrifyClient client) {
		this.client = client;
	}


	@Override
	public void actionPerformed(ActionEvent e) {
		client.updateSyncrify();
	}
}
