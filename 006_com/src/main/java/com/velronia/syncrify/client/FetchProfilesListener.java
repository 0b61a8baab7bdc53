package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Fetch button of the profile dialog: lists the profiles the account already has on the server.
 */
final class FetchProfilesListener implements ActionListener {
	private CreateProfileDialog owner;

	FetchProfilesListener(final CreateProfileDialog owner) {
		this.owner = owner;
	}

	public final void actionPerformed(final ActionEvent e) {
		owner.startProfileFetch();
	}
}
