/*
 * Forwards every list selection event straight to the restore window's onSelectionChanged,
 * including events fired while the selection is still adjusting.
 */
package com.velronia.syncrify.client;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

final class SelectionChangeListener implements ListSelectionListener {
	private RestoreRunner owner;

	SelectionChangeListener(RestoreRunner rr) {
		this.owner = rr;
	}

	public final void valueChanged(final ListSelectionEvent e) {
		owner.onSelectionChanged(e);
	}
}
