/*
 * Action listener for the backup button that acts on the button's current label: Backup starts a
 * backup, Abort stops the running one, and any other label does nothing.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class BackupButtonListener implements ActionListener {
	private SyncrifyClient client;

	BackupButtonListener(SyncrifyClient client) {
		this.client = client;
	}

	public final void actionPerformed(ActionEvent e) {
		if (client.backupButton.getText().equals("Backup")) {
			client.backup();
		} else if (client.backupButton.getText().equals("Abort")) {
			client.abort();
		}
	}
}
