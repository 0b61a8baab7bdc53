/*
 * Passes single mouse clicks to the restore dialog's handleSingleClick and ignores events with
 * higher click counts.
 */
package com.velronia.syncrify.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class SingleClickListener extends MouseAdapter {

	private RestoreDialog parent;

	SingleClickListener(RestoreDialog parent) {
		this.parent = parent;
	}

	@Override
	public final void mouseClicked(MouseEvent e) {
		// The first click of a double click also arrives with a count of 1 and is handled here.
		if (e.getClickCount() == 1) {
			// A single click is intercepted here
			parent.handleSingleClick();
		}
	}
	
}
