/*
 * Action listener that rebuilds the restore tree by calling repopulateTree on the owning restore
 * window.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ReloadListener implements ActionListener {
	private RestoreRunner owner;

	ReloadListener(RestoreRunner rr) {
		this.owner = rr;
	}

	public final void actionPerformed(final ActionEvent e) {
		owner.repopulateTree();
	}
}
