/*
 * Action listener that opens the product home page in a browser through the client on any action.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class HomePageListener implements ActionListener {
		private SyncrifyClient client;
		HomePageListener(SyncrifyClient client) {
			this.client = client;
		}
		
		public final void actionPerformed(ActionEvent e) {
			client.openBrowser("http://product.example");
		}											
	}
