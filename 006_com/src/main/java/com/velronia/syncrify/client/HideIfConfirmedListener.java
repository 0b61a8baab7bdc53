package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Event handler that hides the window only if the window has received the
 * confirmation
 */
final class HideIfConfirmedListener implements ActionListener {
	
	private RemoteVersionChecker dialog;
	
	HideIfConfirmedListener(RemoteVersionChecker dialog) {
		this.dialog = dialog;
	}
	

	public final void actionPerformed(ActionEvent e) {
		
		// Only a dialog that reports itself confirmed is hidden; otherwise the action is ignored
		// and the dialog stays open.
		if (dialog.isConfirmed() == true) {
			dialog.setVisible(false);
		}
	}
}
