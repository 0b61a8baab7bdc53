package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A change to the schedule's days or time marks the profile as changed by enabling Apply.
 */
final class ScheduleChangeListener implements ActionListener {
	private SyncrifyClient client;

	ScheduleChangeListener(SyncrifyClient client) {
		this.client = client;
	}

	public final void actionPerformed(ActionEvent e) {
		client.applyButton.setEnabled(true);
	}
}
