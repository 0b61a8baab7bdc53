package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Create button of the profile dialog: a valid profile name closes the dialog as created; an
 * invalid one leaves it open with the error shown.
 */
final class CreateProfileListener implements ActionListener {
	private CreateProfileDialog owner;

	CreateProfileListener(final CreateProfileDialog owner) {
		this.owner = owner;
	}

	public final void actionPerformed(final ActionEvent e) {
		if (!owner.validateProfileName()) {
			return;
		}
		owner.markCreated(true);
		owner.setVisible(false);
	}
}
