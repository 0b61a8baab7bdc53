/*
 * Hides the dialog on Cancel without setting confirmed, so showDialog returns false and writes
 * nothing back.
 */
package com.velronia.syncrify.client.prepost;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelListener implements ActionListener {
	private PrePostDialog dialog;

	CancelListener(PrePostDialog dialog) {
		this.dialog = dialog;
	}

	public final void actionPerformed(ActionEvent evt) {
		dialog.setVisible(false);
	}
}
