/*
 * Marks the dialog as confirmed before hiding it, so when the modal showDialog call resumes it
 * copies the edited values back.
 */
package com.velronia.syncrify.client.prepost;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OkListener implements ActionListener {
	private PrePostDialog dialog;

	OkListener(PrePostDialog dialog) {
		this.dialog = dialog;
	}

	public final void actionPerformed(ActionEvent evt) {
		dialog.confirmed = true;
		dialog.setVisible(false);
	}
}
