package com.velronia.syncrify.client;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * This listener reacts to user's selection of radio button, and hides or shows
 * a given panel. Obviously, the panel to be hidden or shown is somewhat tied
 * with hard-coded values
 */
final class WeekdayModeListener implements ItemListener {

	private ScheduleDialog dialog;
	
	/**
	 * Constructor for WeekdayModeListener
	 */
	WeekdayModeListener(ScheduleDialog hostRef) {		
		dialog = hostRef;
	}

	/**
	 * Shows the weekday panel when the radio button gets selected
	 */
	@Override
	public final void itemStateChanged(ItemEvent e) {
		// Deselection events are ignored. In a ButtonGroup, the other radio's SELECTED event
		// handles the swap.
		if (e.getStateChange() == ItemEvent.SELECTED) {
			// Hiding both panels first guarantees that only the weekday panel ends up visible.
			dialog.hideOptionPanels();
			dialog.weekdayPanel.setVisible(true);
		}
	}
}
