package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OwnerActionListener implements ActionListener {
	
	private CreateProfileDialog owner;
	OwnerActionListener(final CreateProfileDialog owner) {
		this.owner = owner;
	}
	public final void actionPerformed(final ActionEvent e) {
		// Any action from the source cancels the dialog (it closes with nothing created).
		owner.setVisible(false);
	}
}
