/*
 * Action listener that enables the save button and makes the option field editable only while its
 * checkbox is selected.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class EnableAndSyncEditListener implements ActionListener {
	private SyncrifyClient client;
	EnableAndSyncEditListener (SyncrifyClient client) {
		this.client = client;
	}
	
	public final void actionPerformed(ActionEvent e) {
		client.saveButton.setEnabled(true);
		client.optionField.setEditable(client.optionCheckBox.isSelected()? true : false);
	}
}
