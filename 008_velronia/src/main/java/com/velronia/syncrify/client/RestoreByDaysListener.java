package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Invoked when the OK button is pressed on options dialog
 */
final class RestoreByDaysListener implements ActionListener {
	private RestoreByDaysDialog dialog;
	RestoreByDaysListener( RestoreByDaysDialog dialog ){ this.dialog = dialog; }

	public final void actionPerformed( ActionEvent e ) { 
		// Must be set before hiding, because show() reads confirmed as soon as setVisible returns.
		dialog.confirmed = true;
		dialog.setVisible( false ); 
	}
}
