/*
 * Mouse listener that hands double clicks to ClientWindow's static handler, along with the window
 * it was built for.
 */
package com.velronia.syncrify.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Passes double clicks on to the owner window
 * 
 *
 */
final class DoubleClickListener extends MouseAdapter {

	private ClientWindow owner;

	DoubleClickListener(ClientWindow owner) {
		this.owner = owner;
	}

	@Override
	public final void mouseClicked(MouseEvent e) {
		// Only an exact count of 2 passes, so a third rapid click is ignored.
		if (e.getClickCount() == 2) {
			ClientWindow.handleDoubleClick(owner);
		}
	}

}
