/*
 * When its item becomes selected, hides the scheduler dialog's option panels and shows the weekday
 * panel.
 */
package com.velronia.syncrify.client;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class PrimaryPanelListener implements ItemListener {
	private SchedulerDialog owner;

	PrimaryPanelListener(final SchedulerDialog owner) {
		this.owner = owner;
	}

	public final void itemStateChanged(final ItemEvent e) {
		if ( e.getStateChange() == ItemEvent.SELECTED ) {
			// Hiding everything first leaves the weekday panel as the only one shown.
			owner.hideOptionPanels();
			owner.weekdayPanel.setVisible(true);
		}
	}
}
