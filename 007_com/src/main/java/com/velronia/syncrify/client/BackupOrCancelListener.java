/*
 * Makes one button serve two roles: while its label shows the backup text, a click starts an
 * interactive backup; with any other label, the click asks the running job to cancel.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class BackupOrCancelListener implements ActionListener {

	private SyncrifyClient client;

	BackupOrCancelListener(SyncrifyClient client) {
		super();
		this.client = client;
	}

	@Override
	public final void actionPerformed(ActionEvent actionEvent) {
		if (this.client.backupButton.getText().equals(SyncrifyClient.backupButtonText)) {
			SyncrifyClient.startInteractiveBackup(client);
		} else {
			client.requestCancel();
		}
	}
}
