/*
 * Action listener that opens the client's encryption options on any action; the mouse listener in
 * this package does the same for clicks.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class EncryptionOptionsListener implements ActionListener {
	private SyncrifyClient client;

	EncryptionOptionsListener(SyncrifyClient client) {
		this.client = client;
	}
	
	public final void actionPerformed(ActionEvent e) {			
		client.showEncryptionOptions();
	}	
}
