/*
 * Mouse handler for the profile file tree that toggles a node's check state on a single press near
 * the row's left edge and selects the pressed path.
 */
package com.velronia.syncrify.client;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.tree.TreePath;

final class TreeMouseHandler extends MouseAdapter {
	private SyncrifyClient client;

	TreeMouseHandler(SyncrifyClient client) {
		this.client = client;
	}
	
	@Override
	public final void mousePressed(MouseEvent ev) {
		int row;
		// Presses that don't land on a row are ignored.
		if ((row = client.fileTree.getRowForLocation(ev.getX(), ev.getY())) == -1) {
			return;
		}
		// for single click, manually check if checkbox needs to be toggled
		if (ev.getClickCount() == 1) {
			Rectangle r = client.fileTree.getRowBounds(row);
			TreePath path = client.fileTree.getPathForLocation(ev.getX(), ev.getY());
			// Only a press strictly inside the first 20 pixels of the row toggles; e.g. for a row
			// starting at x=40, presses from x=41 to x=59 toggle.
			if (ev.getX() > r.x && ev.getX() < r.x + 20) {
				client.toggleCheck(path);
			}
			client.selectPath(path);
		}
	}

}
