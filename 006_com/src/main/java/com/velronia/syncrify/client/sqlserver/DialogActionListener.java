/*
 * Routes an action event to the dialog's testConnection call; it holds only the dialog given at
 * construction.
 */
package com.velronia.syncrify.client.sqlserver;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DialogActionListener implements ActionListener {

	private MsSqlConfigDialog dialog;
	
	DialogActionListener(MsSqlConfigDialog dialog) {
		this.dialog = dialog;
	}
	
	public void actionPerformed(ActionEvent e) {
		dialog.testConnection();
	}

}
