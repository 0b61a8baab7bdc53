/*
 * Opens the client's configuration folder with the desktop's default handler through
 * java.awt.Desktop. An IOException from that call is shown to the user as an error dialog over the
 * client window.
 */
package com.velronia.syncrify.client;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import app.crypt.ClientUtils;

final class OpenConfigFolderListener implements ActionListener {

	private SyncrifyClient client;

	OpenConfigFolderListener(SyncrifyClient client) {
		super();
		this.client = client;
	}

	@Override
	public final void actionPerformed(ActionEvent actionEvent) {
		SyncrifyClient owner = this.client;
				
		String configFolder = ClientEnvironment.getInstance().getConfigFolder();

		try {
			Desktop.getDesktop().open(new File(configFolder));
		} catch (IOException ioex) {
			ClientUtils.showError(owner, ioex.getMessage());
		}
	}
}
