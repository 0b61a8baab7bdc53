/*
 * Button handler that only hides the encrypt dialog, without disposing it, so the dialog can be
 * shown again.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class HideDialogListener implements ActionListener {
	private EncryptDialog owner;
	HideDialogListener(EncryptDialog owner) {
		this.owner = owner;
	}
	public void actionPerformed(ActionEvent ae) {
		this.owner.setVisible(false);
	}
}
