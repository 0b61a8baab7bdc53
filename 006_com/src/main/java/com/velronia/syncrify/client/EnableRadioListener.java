package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Enables the OK button of the owner dialog
final class EnableRadioListener implements ActionListener {
	private BackupOptionsDialog owner = null;
	EnableRadioListener( BackupOptionsDialog owner ) {
		this.owner = owner;
	}
		
	/**
	 * Only ever enables the button. This listener never disables it.
	 */
	public void actionPerformed( ActionEvent ae ) {
		this.owner.okButton.setEnabled( true );
	}
}
