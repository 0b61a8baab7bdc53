/*
 * Saves the profile form: if the name validates, it copies the field values into the dialog, marks
 * the profile created and hides the dialog.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SaveSettingsListener implements ActionListener {
	private CreateProfileDialog owner;

	SaveSettingsListener(final CreateProfileDialog owner) {
		this.owner = owner;
	}

	public final void actionPerformed(final ActionEvent e) {
		// An invalid name leaves the dialog open, with no fields copied and created left
		// unchanged.
		if( !owner.validateProfileName()  ) {
			return;
		}

		owner.profileName = owner.profileNameField.getText();
		owner.initialEmail = owner.emailField.getText();
		owner.initialUrl = owner.remoteUrlField.getText();
		owner.initialPassword = new String( owner.passwordField.getPassword());
		owner.markCreated(true);
		owner.setVisible(false);
	}
}
