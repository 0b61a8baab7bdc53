/*
 * Handles presses on the file tree. A right press first selects the nearest row. A single click on
 * a row then updates the selection view, toggling the node's exclusion when the click lands within
 * the row's first 20 pixels.
 */
package com.velronia.syncrify.client;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

final class TreeMouseListener extends MouseAdapter {

	private SyncrifyClient client;

	TreeMouseListener(SyncrifyClient client) {
		super();
		this.client = client;
	}

	@Override
	public final void mousePressed(MouseEvent mouseEvent) {

		// Select the node on which the right clicked is performed.
		if (SwingUtilities.isRightMouseButton(mouseEvent)) {
			// The closest-row lookup still returns a row for a press in empty space below the last
			// row, so a right press always selects something.
			int row = this.client.fileTree.getClosestRowForLocation(mouseEvent.getX(),
					mouseEvent.getY());
			this.client.fileTree.setSelectionRow(row);
		}

		int row = this.client.fileTree.getRowForLocation(mouseEvent.getX(),
				mouseEvent.getY());
		if (row == -1) {
			return;
		}

		if (mouseEvent.getClickCount() == 1) {
			Rectangle bounds = this.client.fileTree.getRowBounds(row);
			TreePath localTreePath = this.client.fileTree.getPathForLocation(
					mouseEvent.getX(), mouseEvent.getY());

			// A click within the first 20 pixels of the row
			if (mouseEvent.getX() > bounds.x
					&& mouseEvent.getX() < bounds.x + 20) {
				// Both bounds are exclusive: with bounds.x = 40, only x values from 41 to 59
				// toggle exclusion.
				SyncrifyClient.toggleNodeExclusion(this.client, localTreePath);
			}
			this.client.onTreeSelectionChanged(localTreePath);
		}
	}
}
