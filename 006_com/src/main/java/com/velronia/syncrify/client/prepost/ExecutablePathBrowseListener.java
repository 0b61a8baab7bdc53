/*
 * Forwards a click on the executable browse button to PrePostDialog.browse, which fills the
 * executable path field.
 */
package com.velronia.syncrify.client.prepost;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ExecutablePathBrowseListener implements ActionListener {
	private PrePostDialog dialog;

	ExecutablePathBrowseListener(PrePostDialog dialog) {
		this.dialog = dialog;
	}

	public final void actionPerformed(ActionEvent evt) {
		dialog.browse();
	}
}
