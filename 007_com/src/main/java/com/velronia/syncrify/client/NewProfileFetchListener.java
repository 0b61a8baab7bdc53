package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Fetch button of the new profile dialog: fetches the user's profiles from the server.
 */
final class NewProfileFetchListener implements ActionListener {

	private final NewProfileDialog dialog;

	NewProfileFetchListener(NewProfileDialog dialog) {
		this.dialog = dialog;
	}

	public final void actionPerformed(ActionEvent e) {
		NewProfileDialog.startFetchProfiles(dialog);
	}
}
