/*
 * Forwards every table selection change to VersionDialog.onVersionSelected, which ignores events
 * still adjusting and updates the selected version and radio buttons.
 */
package com.velronia.syncrify.client;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

final class VersionSelectionListener implements ListSelectionListener {
	private VersionDialog dialog;

	VersionSelectionListener(VersionDialog dialog) {
		this.dialog = dialog;
	}

	public final void valueChanged(ListSelectionEvent e) {
		dialog.onVersionSelected(e);
	}
}
