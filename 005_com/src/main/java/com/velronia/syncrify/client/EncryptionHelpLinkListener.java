/*
 * Mouse listener that opens the encryption help page in a browser on any click, regardless of
 * button or click count.
 */
package com.velronia.syncrify.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class EncryptionHelpLinkListener extends MouseAdapter {
	private SyncrifyClient client;
	EncryptionHelpLinkListener(SyncrifyClient client) {
		this.client = client;
	}
	
	@Override
	public final void mouseClicked(MouseEvent e) {
    	client.openBrowser("http://web.vendor.example/Encryption.htm");
	}
}
