package com.velronia.syncrify.client;

import javax.swing.JFrame;

import com.velronia.archive.CommonUtils;

/**
 * ControlsStateUpdater sets the state of various controls that are on the main UI.
 *
 */
final class ControlsStateUpdater implements Runnable {
	private SyncrifyClient client;
	private final boolean editable;
	private final boolean restrictedMode;
	private final JFrame frame;

	ControlsStateUpdater(SyncrifyClient client, boolean editable, boolean restrictedMode, JFrame frame) {
		this.client = client;
		this.editable = editable;
		this.restrictedMode = restrictedMode;
		this.frame = frame;
	}
	
	/**
	 * Makes Swing calls, so it must run on the event thread.
	 */
	public final void run() {
		final boolean editable = this.editable;
		SyncrifyClient client = this.client;
		boolean restrictedMode = this.restrictedMode;
		
		// Lock all controls that may change underlying values for profile
		client.locationField.setEditable(editable);
		client.browseButton.setEnabled(editable);
		client.scheduleButton.setEnabled(editable);
		client.explorerButton.setEnabled(editable);
		client.connectButton.setEnabled(editable);
		client.repositoryButton.setEnabled(editable);
		
		// Each restricted/editable pairing leaves exactly one control enabled while locked:
		// repositoryButton in restricted mode, connectButton otherwise.
		if (restrictedMode == true && editable == false) {
			client.repositoryButton.setText(SyncrifyClient.lockedButtonText);

			// This button stays enabled while the other controls are locked
			client.repositoryButton.setToolTipText(SyncrifyClient.lockedButtonTooltip);
			client.repositoryButton.setEnabled(true);
			
		} else if (restrictedMode == true && editable == true) {
			
			client.resetRepositoryButton();
			client.repositoryButton.setEnabled(true);
			
		} else if (restrictedMode == false && editable == false) {
			
			client.connectButton.setText(SyncrifyClient.lockedButtonText);
			client.connectButton.setEnabled(true);
			
		} else if (restrictedMode == false && editable == true) {
			
			client.connectButton.setText(SyncrifyClient.unlockedButtonText);
			client.connectButton.setEnabled(true);
		}
		
		// Show the progress bar while the controls are locked
		client.progressBar.setVisible(!editable);
		// Resets progress each time so a new run starts from zero.
		client.progressBar.setValue(0);
		client.progressLabel.setText(" ");
		
		// The wait cursor shows exactly while controls are locked.
		CommonUtils.setWaitCursor(frame, !editable);		
	}
}
