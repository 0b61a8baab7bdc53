/*
 * On an action event, saves the dialog's settings, passing true, and only afterwards hides the
 * dialog from view.
 */
package com.velronia.syncrify.client.sqlserver;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DialogCloseListener implements ActionListener {

	private MsSqlConfigDialog dialog;
	
	DialogCloseListener(MsSqlConfigDialog dialog) {
		this.dialog = dialog;
	}
	
	public void actionPerformed(ActionEvent e) {
		dialog.saveSettings(true);
		dialog.setVisible(false);
	}
}
