/*
 * Routes every action event it receives to the client's processTimeEvent method, ignoring the
 * event's details.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ClientEventListener implements ActionListener {
	private SyncrifyClient parent;

	ClientEventListener(SyncrifyClient parent) {
		this.parent = parent;
	}

	public final void actionPerformed(ActionEvent e) {
		parent.processTimeEvent();
	}

}
