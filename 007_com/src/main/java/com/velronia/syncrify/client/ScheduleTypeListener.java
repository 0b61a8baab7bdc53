/*
 * Switches the card panel to the card named by the selected schedule type's text, then enables the
 * apply button. Card names must equal the combo items' toString values, because CardLayout.show
 * does nothing for an unknown name.
 */
package com.velronia.syncrify.client;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

final class ScheduleTypeListener implements ActionListener {

	private SyncrifyClient client;
	private final CardLayout layout;
	private final JPanel panel;

	ScheduleTypeListener(SyncrifyClient client, CardLayout layout,
			JPanel panel) {
		this.client = client;
		this.layout = layout;
		this.panel = panel;
	}

	@Override
	public final void actionPerformed(ActionEvent actionEvent) {
		this.layout.show(this.panel, this.client.scheduleTypeCombo.getSelectedItem()
				.toString());

		this.client.applyButton.setEnabled(true);
	}
}
