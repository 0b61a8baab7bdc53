package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Cancel button of the proxy settings dialog: closes it without saving.
 */
final class CancelButtonListener implements ActionListener {

	private final ProxySettingsDialog dialog;

	CancelButtonListener(ProxySettingsDialog dialog) {
		this.dialog = dialog;
	}

	public final void actionPerformed(ActionEvent e) {
		dialog.dispose();
	}
}
