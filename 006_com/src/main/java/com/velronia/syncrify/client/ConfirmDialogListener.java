/*
 * Handles the dialog's OK button by setting the shared confirmed flag to true and then hiding the
 * dialog.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener to handle OK button on the dialog
 */
final class ConfirmDialogListener implements ActionListener {
	private HtmlConfirmDialog dialog;
	
	ConfirmDialogListener(HtmlConfirmDialog d) {
		this.dialog=d;
	}
	
	public final void actionPerformed(ActionEvent e) {
		// The flag is set before hiding, so the answer is in place by the time the dialog is no
		// longer shown.
		dialog.confirmed = true;
		dialog.setVisible( false );
	}
}
