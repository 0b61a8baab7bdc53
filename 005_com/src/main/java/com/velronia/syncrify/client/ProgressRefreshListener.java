package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Starts encrypting or decrypting when the dialog's start button is clicked.
 */
final class ProgressRefreshListener implements ActionListener {
	private EncryptDialog dialog;

	ProgressRefreshListener(EncryptDialog dialog) {
		this.dialog = dialog;
	}

	public final void actionPerformed(ActionEvent e) {
		EncryptDialog.startProcessing(dialog);
	}
}
