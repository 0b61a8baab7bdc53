/*
 * Hides the RemoteVersionChecker dialog passed to the constructor whenever the component it is
 * attached to fires an action event.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class HideDialogListener3 implements ActionListener {
	
	private RemoteVersionChecker dialog;
	
	HideDialogListener3(RemoteVersionChecker dialog) {
		this.dialog = dialog;
	}
	

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public final void actionPerformed(ActionEvent e) {
		// No dialog state is checked before hiding.
		dialog.setVisible(false);
	}
}
