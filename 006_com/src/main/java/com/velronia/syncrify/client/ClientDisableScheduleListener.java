/*
 * Action handler that calls addDatabasePlugin with false on its stored client;
 * ClientEnableScheduleListener makes the same call with true.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ClientDisableScheduleListener implements ActionListener {
	private SyncrifyClient client;

	ClientDisableScheduleListener(SyncrifyClient bc) {
		client = bc;
	}

	public final void actionPerformed(ActionEvent event) {
		client.addDatabasePlugin(false);
		return;
	}
}
