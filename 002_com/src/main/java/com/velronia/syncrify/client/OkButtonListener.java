package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * OK button of the proxy settings dialog: saves the settings and closes the dialog; with an
 * invalid value the dialog stays open.
 */
final class OkButtonListener implements ActionListener {

	private final ProxySettingsDialog dialog;

	OkButtonListener(ProxySettingsDialog dialog) {
		this.dialog = dialog;
	}

	public final void actionPerformed(ActionEvent e) {
		if (dialog.validateAndSave()) {
			dialog.dispose();
		}
	}
}
