/*
 * Mouse listener that opens the encryption options on every click, the mouse counterpart of the
 * action listener for the same options.
 */
package com.velronia.syncrify.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class EncryptionOptionsMouseListener extends MouseAdapter {
	private SyncrifyClient client;

	EncryptionOptionsMouseListener(SyncrifyClient client) {
		this.client = client;
	}

	@Override
	public final void mouseClicked(MouseEvent e) {
		client.showEncryptionOptions();
	}
}
