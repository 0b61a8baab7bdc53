/*
 * Action handler that, on each action event, starts a threaded backup for its stored client and
 * passes null for both remaining arguments.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ClientBackupNowListener implements ActionListener {
	private SyncrifyClient client;

	ClientBackupNowListener(SyncrifyClient bc) {
		client = bc;
	}

	public final void actionPerformed(ActionEvent event) {
		SyncrifyClient.startThreadedBackup(client, null, null);
		return;
	}
}
