/*
 * Action listener that passes the client to the static SyncrifyClient.refreshTree on every click.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

	final class TreeRefreshListener implements ActionListener {

		private SyncrifyClient client;

		TreeRefreshListener(SyncrifyClient client) {
			this.client = client;
		}

		public void actionPerformed(ActionEvent ae) {
			SyncrifyClient.refreshTree(client);
		}

	}
