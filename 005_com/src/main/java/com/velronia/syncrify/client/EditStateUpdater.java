/*
 * Runnable that switches the main window between an editable state and a busy state for a backup
 * or a restore. It enables or disables the tree and all buttons together, then relabels the button
 * of the active job so it can stop that job, and shows the progress bar only while busy.
 */
package com.velronia.syncrify.client;

import com.velronia.crypto.FileUtils;

import javax.swing.JFrame;

final class EditStateUpdater implements Runnable {
	private SyncrifyClient client;
	private final boolean editable;
	private final boolean backup;
	private final JFrame frame;
	EditStateUpdater(SyncrifyClient client, boolean editable,
			           boolean backup, JFrame frame) {
		this.client = client;
		this.editable = editable;
		this.backup = backup;
		this.frame = frame;
	}
	
	/**
	 * It changes Swing components, which Swing expects on the event dispatch thread.
	 */
	public final void run() {
		client.fileTree.setEditable(editable);
		client.newProfileButton.setEnabled(editable);
		client.deleteProfileButton.setEnabled(editable);
		client.settingsButton.setEnabled(editable);
		client.restoreButton.setEnabled(editable);
		client.backupButton.setEnabled(editable);
		// Every button first follows editable; these branches then re-enable the active job's
		// button, so while busy it stays clickable as Abort and afterwards returns to its normal
		// label.
		if (backup && !editable) {
			client.backupButton.setText("Abort");
			client.backupButton.setToolTipText("Click here to abort backup");
			client.backupButton.setEnabled(true);
		} else if (backup && editable) {
			client.backupButton.setText("Backup");
			client.backupButton.setToolTipText("Click here to backup selected file to the remove server");
			client.backupButton.setEnabled(true);
		} else if (!backup && !editable) {
			client.restoreButton.setText("Abort");
			client.restoreButton.setEnabled(true);
		} else if (!backup && editable) {
			client.restoreButton.setText("Restore");
			client.restoreButton.setEnabled(true);
		}
		// The bar and label are reset on each run, so a new job starts from zero with an empty
		// label.
		client.progressBar.setVisible(!editable);
		client.progressBar.setValue(0);
		client.progressLabel.setText(" ");
		FileUtils.setWaitCursor(this.frame, !editable);
	}
}
