/*
 * When its item becomes selected, hides every option panel on the scheduler dialog and shows only
 * the interval panel.
 */
package com.velronia.syncrify.client;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class SecondaryPanelListener implements ItemListener {
	private SchedulerDialog owner;

	SecondaryPanelListener(final SchedulerDialog owner) {
		this.owner = owner;
	}

	public final void itemStateChanged(final ItemEvent e) {
		if ( e.getStateChange() == ItemEvent.SELECTED ) {
			owner.hideOptionPanels();
			owner.intervalPanel.setVisible(true);
		}
	}
}
