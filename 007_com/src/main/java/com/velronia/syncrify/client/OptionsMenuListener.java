/*
 * Shows the proxy settings dialog over the client window and disposes of it as soon as setVisible
 * returns, so each menu click builds a fresh dialog.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OptionsMenuListener implements ActionListener {
	
	private SyncrifyClient client;

	OptionsMenuListener(SyncrifyClient client) {
		this.client = client;
	}

	@Override
	public final void actionPerformed(ActionEvent event) {
		SyncrifyClient owner = this.client;
		ProxySettingsDialog dialog;
		(dialog = new ProxySettingsDialog(owner)).setVisible(true);
		dialog.dispose();
	}
}
