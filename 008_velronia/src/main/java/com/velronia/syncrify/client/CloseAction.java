/*
 * Hides the version dialog when Close is pressed; the modal dialog is hidden, not disposed.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CloseAction implements ActionListener {

	private VersionDialog dialog;

	CloseAction(VersionDialog dialog) {
		this.dialog = dialog;
	}
	
	public final void actionPerformed(ActionEvent e) {
		dialog.setVisible(false);
	}
}
