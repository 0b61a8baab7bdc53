package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Removes the selected profile's schedule.
 */
final class DeleteScheduleListener implements ActionListener {
	private SyncrifyClient client;

	DeleteScheduleListener(SyncrifyClient client) {
		this.client = client;
	}

	public final void actionPerformed(ActionEvent e) {
		SyncrifyClient.removeSchedule(this.client);
	}
}
