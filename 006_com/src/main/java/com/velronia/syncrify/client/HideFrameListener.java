/*
 * Action listener that hides the restore window when its source fires, without disposing of it.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class HideFrameListener implements ActionListener {
	private RestoreRunner owner;

	HideFrameListener(RestoreRunner rr) {
		this.owner = rr;
	}

	public final void actionPerformed(final ActionEvent e) {
		owner.setVisible( false );
	}
}
