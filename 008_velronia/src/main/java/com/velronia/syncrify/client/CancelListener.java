package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens for actionPerformed events and hides the ScheduleDialog
 */
final class CancelListener implements ActionListener {

	private ScheduleDialog dialog;
	
	/**
	 * Constructor for CancelListener
	 */
	CancelListener(ScheduleDialog hostRef) {
		dialog = hostRef;
	}

	/**
	 * This method is called by the system to notify you that an action you're
	 * monitoring has just occured.
	 */
	@Override
	public final void actionPerformed(ActionEvent event) {
		// Hiding discards form edits, and nothing is written to the plist.
		dialog.setVisible(false);
	}
}
