/*
 * Exit button handler that only hides the dialog with setVisible(false), leaving it undisposed so
 * it can be shown again.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CloseDialogListener implements ActionListener {
	private EncryptDecryptDialog dlg;

	CloseDialogListener(EncryptDecryptDialog dlg) {
		this.dlg = dlg;
	}

	@Override
	public final void actionPerformed(ActionEvent ae) {
		dlg.setVisible(false);
	}
}
