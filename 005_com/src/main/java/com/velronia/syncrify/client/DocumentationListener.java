/*
 * Action listener that opens the client help page in a browser through the client, whatever the
 * event.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DocumentationListener implements ActionListener {
		private SyncrifyClient client;
		DocumentationListener(SyncrifyClient client) {
			this.client = client;
		}
		
		public final void actionPerformed(ActionEvent e) {
			client.openBrowser("http://web.vendor.example/ClientHelp.htm");
		}											
	}
