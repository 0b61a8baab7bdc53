/*
 * Button listener that hands every click to SyncrifyClient.stopClient with the client it was built
 * with, checking no state first.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ClientStopListener implements ActionListener {

	private SyncrifyClient client;

	ClientStopListener(SyncrifyClient client) {
		this.client = client;
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		SyncrifyClient.stopClient(client);
	}
}
