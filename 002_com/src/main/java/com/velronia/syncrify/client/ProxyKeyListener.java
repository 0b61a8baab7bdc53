package com.velronia.syncrify.client;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Typing in a field of the proxy settings dialog enables its OK button.
 */
final class ProxyKeyListener extends KeyAdapter {

	private final ProxySettingsDialog dialog;

	ProxyKeyListener(ProxySettingsDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void keyReleased(KeyEvent e) {
		dialog.okButton.setEnabled(true);
	}
}
