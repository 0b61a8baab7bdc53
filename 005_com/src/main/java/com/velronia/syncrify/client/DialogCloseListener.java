package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Hides the encryption dialog when its Exit button is clicked.
 */
final class DialogCloseListener implements ActionListener {
	private EncryptDialog dialog;

	DialogCloseListener(EncryptDialog dialog) {
		this.dialog = dialog;
	}

	public final void actionPerformed(ActionEvent e) {
		dialog.setVisible(false);
	}
}
