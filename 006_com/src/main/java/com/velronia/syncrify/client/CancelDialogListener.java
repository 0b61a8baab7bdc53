/*
 * Handles the dialog's cancel button by recording a refusal on the shared dialog and then hiding
 * it.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener to handle cancel button on the dialog
 */
final class CancelDialogListener implements ActionListener {
	private HtmlConfirmDialog dialog;
	
	CancelDialogListener(HtmlConfirmDialog d) {
		this.dialog=d;
	}
	
	public final void actionPerformed(ActionEvent e) {
		// The flag is set before hiding, so the answer is already in place once the dialog stops
		// showing.
		dialog.confirmed = false;
		dialog.setVisible( false );
	}
}
