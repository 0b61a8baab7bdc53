/*
 * Action listener whose every click calls the client's deleteSelectedEntry. It does no reloading
 * itself.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

	final class ReloadActionListener implements ActionListener {

		private SyncrifyClient client;

		ReloadActionListener(SyncrifyClient client) {
			this.client = client;
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			client.deleteSelectedEntry();
		}
	}
