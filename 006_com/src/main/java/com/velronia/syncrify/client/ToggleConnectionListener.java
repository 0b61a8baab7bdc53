package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ToggleConnectionListener implements ActionListener {
	/**
	 * Reference to the Syncrify client main frame that is source of this Action Event 
	 */
	private SyncrifyClient parent;

	/**
	 * @param parent
	 */
	ToggleConnectionListener(SyncrifyClient parent) {
		this.parent = parent;
	}

	public final void actionPerformed(ActionEvent e) {
		// The button's label decides the action: while it shows the add-schedule label, a click
		// connects; otherwise it disconnects.
		if (parent.addScheduleButton.getText().equals(SyncrifyClient.addScheduleLabel)) {
			parent.connect();
		} else {
			parent.disconnect();
		}
	}
}
