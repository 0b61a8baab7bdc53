package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Invoked when the cancel button is pressed on options dialog
 */
final class CancelListener2 implements ActionListener {
	private RestoreByDaysDialog dialog;
	
	CancelListener2( RestoreByDaysDialog dialog ) { this.dialog = dialog; }

	public final void actionPerformed( ActionEvent e ) { 
		// Set before hiding, since setVisible(false) releases the modal show() call that reads
		// this flag.
		dialog.confirmed = false;
		dialog.setVisible( false ); 
	}
}
