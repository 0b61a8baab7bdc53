package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Create button of the new profile dialog: with a valid profile name, keeps the entered values,
 * confirms and closes the dialog.
 */
final class NewProfileCreateListener implements ActionListener {

	private final NewProfileDialog dialog;

	NewProfileCreateListener(NewProfileDialog dialog) {
		this.dialog = dialog;
	}

	public final void actionPerformed(ActionEvent e) {
		if (!NewProfileDialog.validateProfileName(dialog)) {
			return;
		}
		dialog.serverUrl = dialog.urlField.getText();
		dialog.loginEmail = dialog.emailField.getText();
		dialog.password = new String(dialog.passwordField.getPassword());
		dialog.selectedProfile = dialog.profileNameField.getText().trim();
		NewProfileDialog.setConfirmed(dialog, true);
		dialog.dispose();
	}
}
