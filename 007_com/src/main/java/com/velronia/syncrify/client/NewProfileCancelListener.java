package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Cancel button of the new profile dialog: closes it without confirming.
 */
final class NewProfileCancelListener implements ActionListener {

	private final NewProfileDialog dialog;

	NewProfileCancelListener(NewProfileDialog dialog) {
		this.dialog = dialog;
	}

	public final void actionPerformed(ActionEvent e) {
		dialog.dispose();
	}
}
