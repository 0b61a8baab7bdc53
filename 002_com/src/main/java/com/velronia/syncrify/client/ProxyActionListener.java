package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A changed option of the proxy settings dialog enables its OK button.
 */
final class ProxyActionListener implements ActionListener {

	private final ProxySettingsDialog dialog;

	ProxyActionListener(ProxySettingsDialog dialog) {
		this.dialog = dialog;
	}

	public final void actionPerformed(ActionEvent e) {
		dialog.okButton.setEnabled(true);
	}
}
