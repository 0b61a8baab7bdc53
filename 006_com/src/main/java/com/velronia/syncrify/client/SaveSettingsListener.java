package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SaveSettingsListener implements ActionListener {
	private CreateProfileDialog owner;

	SaveSettingsListener(final CreateProfileDialog owner) {
		this.owner = owner;
	}

	public final void actionPerformed(final ActionEvent e) {
		// Nothing is copied or saved when verification fails, and the dialog stays open.
		if( !owner.verifyEntries()  ) {
			return;
		}

		owner.profileName = owner.profileNameField.getText();
		owner.userName = owner.userNameField.getText();
		owner.serverUrl = owner.serverUrlField.getText();
		// The password is copied out of the char array into a String kept on the owner.
		owner.password = new String( owner.passwordField.getPassword());
		// The fields are copied into the owner before saving, so the saved data reflects the form.
		owner.saveSettings(true);
		owner.setVisible(false);
	}
}
