package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SyncrifyClient$44 implements ActionListener {
	
	private SyncrifyClient client;

	SyncrifyClient$44(SyncrifyClient client) {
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
