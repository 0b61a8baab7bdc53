/*
 * Hides the dialog on an action event without saving anything, unlike the listener that saves
 * before hiding.
 */
package com.velronia.syncrify.client.sqlserver;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DialogHideListener implements ActionListener {

	private MsSqlConfigDialog dialog;
	
	DialogHideListener(MsSqlConfigDialog dialog) {
		this.dialog = dialog;
	}
	
	public void actionPerformed(ActionEvent e) {
		dialog.setVisible(false);
	}
}
