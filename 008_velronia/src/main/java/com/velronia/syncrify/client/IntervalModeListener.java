package com.velronia.syncrify.client;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * This listener reacts to user's selection of radio button, and hides or shows
 * a given panel. Obviously, the panel to be hidden or shown is somewhat tied
 * with hard-coded values
 */
final class IntervalModeListener implements ItemListener {

	private ScheduleDialog dialog;
	
	/**
	 * Constructor for IntervalModeListener
	 */
	IntervalModeListener(ScheduleDialog hostRef) {
		dialog = hostRef;
	}

	/**
	 * Shows the interval panel when the radio button gets selected
	 */
	@Override
	public final void itemStateChanged(ItemEvent e) {
		// Deselection also fires an event when the other radio takes over, and only the selected
		// one should switch panels.
		if (e.getStateChange() == ItemEvent.SELECTED) { // SELECTED flag is
			// the only thing that
			// matters
			dialog.hideOptionPanels();
			dialog.intervalPanel.setVisible(true);
		}
	}
}
