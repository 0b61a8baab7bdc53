package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Switches between the hidden and the shown password field when "Show password" is toggled.
 */
final class ProgressActionListener implements ActionListener {
	private EncryptDialog dialog;

	ProgressActionListener(EncryptDialog dialog) {
		this.dialog = dialog;
	}

	public final void actionPerformed(ActionEvent e) {
		dialog.syncPasswordFields();
	}
}
