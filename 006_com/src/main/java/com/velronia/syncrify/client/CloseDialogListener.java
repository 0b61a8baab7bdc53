/*
 * Hides the restore-path dialog on an action event, leaving its confirmed flag and selected file
 * untouched.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CloseDialogListener implements ActionListener {
	private RestorePathDialog owner = null;

	CloseDialogListener( RestorePathDialog owner) {
		this.owner = owner;
	}

	public void actionPerformed( ActionEvent ae ) {
		owner.setVisible(false);
	}
}
