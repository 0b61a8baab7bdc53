/*
 * Action listener that hides the profile dialog on any action from its source, without copying the
 * form fields.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class HideWindowListener implements ActionListener {

	private CreateProfileDialog owner;

	HideWindowListener(final CreateProfileDialog owner) {
		this.owner = owner;
	}

	public final void actionPerformed(final ActionEvent e) {
		owner.setVisible(false);
	}
}
