/*
 * Action listener that asks the client to open its data folder on each click, ignoring the event
 * details.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

	final class ConfigActionListener implements ActionListener {

		private SyncrifyClient client;

		ConfigActionListener(SyncrifyClient client) {
			this.client = client;
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			client.openDataFolder();
		}

	}
