/*
 * Starts a backup on click only while the button caption reads Backup. When BackupStateUpdater has
 * relabelled it Abort, this listener does nothing.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class BackupButtonListener implements ActionListener {

	private SyncrifyClient client;

	BackupButtonListener(SyncrifyClient client) {
		this.client = client;
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		if (client.backupButton.getText().equals("Backup")) {
			SyncrifyClient.startBackup(client);
		}
	}
}
