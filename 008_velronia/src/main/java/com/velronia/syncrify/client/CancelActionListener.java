/*
 * Handles Cancel by clearing confirmed and hiding the modal dialog, so editRestorePaths returns
 * false and leaves every entry's name unchanged.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * 
 * Listener to perform the Cancel event
 * 
 */
final class CancelActionListener implements ActionListener {
    private RestorePathDialog dialog;

	CancelActionListener(RestorePathDialog dialog) {
		super();
		this.dialog = dialog;
    }

	public final void actionPerformed(ActionEvent e) {
		dialog.confirmed = false;
		dialog.setVisible(false);
	}
}
