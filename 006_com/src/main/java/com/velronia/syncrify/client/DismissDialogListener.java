/*
 * Handles the dialog's dismiss button the same way as cancel: confirmed becomes false and the
 * dialog is hidden.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener to handle dismiss button on the dialog
 */
final class DismissDialogListener implements ActionListener {
	private HtmlConfirmDialog dialog;
	
	DismissDialogListener(HtmlConfirmDialog d) {
		this.dialog=d;
	}
	
	public final void actionPerformed(ActionEvent e) {
		// Dismissing counts as not confirmed.
		dialog.confirmed = false;
		dialog.setVisible( false );
	}
}
