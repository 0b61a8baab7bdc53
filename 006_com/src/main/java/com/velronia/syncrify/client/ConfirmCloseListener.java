package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Confirm the closing of the dialog, and close it
final class ConfirmCloseListener implements ActionListener {
	private BackupOptionsDialog owner;
	ConfirmCloseListener( BackupOptionsDialog owner ) {
		this.owner = owner;
	}
	public void actionPerformed( ActionEvent ae ) {
		// confirmed is set before the dialog is hidden, so code waiting on the modal dialog sees
		// it as confirmed.
		owner.confirmed = true;
		owner.setVisible( false );
	}
}
