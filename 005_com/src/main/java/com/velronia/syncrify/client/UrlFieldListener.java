/*
 * Action listener that opens whatever address is in the server URL field in a browser.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class UrlFieldListener implements ActionListener {
	private SyncrifyClient client;
		
	UrlFieldListener(SyncrifyClient client) {
		this.client = client;
	}	
	public final void actionPerformed(ActionEvent e) {
		client.openBrowser(client.serverUrlField.getText());
	}
}
