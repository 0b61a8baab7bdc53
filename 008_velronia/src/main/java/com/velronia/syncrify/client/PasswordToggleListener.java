/*
 * Show-password checkbox handler; the dialog then copies the password into the field about to show
 * and swaps visibility.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class PasswordToggleListener implements ActionListener {
	private EncryptDecryptDialog dlg;

	PasswordToggleListener(EncryptDecryptDialog dlg) {
		this.dlg = dlg;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		dlg.updatePasswordFields();
	}	
}
