/*
 * Action handler that hides the backup-options dialog without setting its confirmed flag, unlike
 * ConfirmCloseListener, which sets it first.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
* Hides the owner dialog
*/
final class CloseOwnerListener implements ActionListener {
	private BackupOptionsDialog owner;
	CloseOwnerListener( BackupOptionsDialog owner ) {
		this.owner = owner;
	}

	public void actionPerformed( ActionEvent ae ) {
		owner.setVisible( false );
	}
}
