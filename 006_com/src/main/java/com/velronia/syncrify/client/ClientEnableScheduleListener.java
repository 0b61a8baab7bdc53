/*
 * Action handler that calls addDatabasePlugin with true on its stored client;
 * ClientDisableScheduleListener makes the same call with false.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ClientEnableScheduleListener implements ActionListener {
	private SyncrifyClient client;

	ClientEnableScheduleListener(SyncrifyClient bc) {
		client = bc;
	}

	public final void actionPerformed(ActionEvent event) {
		client.addDatabasePlugin(true);
		return;
	}
}
