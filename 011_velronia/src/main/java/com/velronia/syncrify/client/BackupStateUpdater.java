/*
 * Switches the main window between idle and busy states for a backup or a restore. It toggles the
 * input controls, relabels whichever button is active, and shows or hides the progress bar.
 */
package com.velronia.syncrify.client;

import javax.swing.JFrame;

import com.velronia.crypto.FileUtils;

final class BackupStateUpdater implements Runnable {
	
	private SyncrifyClient client;
	private final boolean enabled;
	private final boolean isBackup;
	private final JFrame frame;
	
	BackupStateUpdater(SyncrifyClient client, final boolean enabled, final boolean isBackup, final JFrame frame) {
		this.client = client;
		this.enabled = enabled;
		this.isBackup = isBackup;
		this.frame = frame;
	}

	public void run() {
		client.fileTree.setEditable(enabled);

		client.serverPathField.setEnabled(enabled);
		client.loginEmailField.setEnabled(enabled);
		client.passwordField.setEnabled(enabled);
		client.restoreButton.setEnabled(enabled);
		client.backupButton.setEnabled(enabled);
		
		// Both buttons were just set to the same state. This branch re-enables only the active
		// one, captioned Abort while busy or back to its normal caption when idle.
		if (isBackup && (enabled == false)) {
			client.backupButton.setText("Abort");
			client.backupButton.setEnabled(true);
		} else if (isBackup && (enabled == true)) {
			client.backupButton.setText("Backup");
			client.backupButton.setEnabled(true);
		} else if (!isBackup && (enabled == false)) {
			client.restoreButton.setText("Abort");
			client.restoreButton.setEnabled(true);
		} else if (!isBackup && (enabled == true)) {
			client.restoreButton.setText("Restore");
			client.restoreButton.setEnabled(true);
		}

		// The bar is shown only while busy, and in both states it is reset to zero with a blank
		// label.
		client.progressBar.setVisible(!enabled);
		client.progressBar.setValue(0);
		client.progressLabel.setText(" ");
		FileUtils.setBusy(frame, (enabled == false));
	}

}
