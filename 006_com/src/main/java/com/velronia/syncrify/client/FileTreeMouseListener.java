package com.velronia.syncrify.client;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.tree.TreePath;

/**
 * Single clicks select the tree row; a click in the first 20 pixels of the row also toggles the
 * state icon.
 */
final class FileTreeMouseListener extends MouseAdapter
{
	private SyncrifyClient client;

	FileTreeMouseListener( SyncrifyClient client )
	{
		this.client = client;
	}

	@Override
	public final void mousePressed( MouseEvent e )
	{
		int selRow = client.fileTree.getRowForLocation( e.getX(), e.getY() );
		// A click outside any row does nothing.
		if( selRow == -1 ) {
			return;
		}
		if( e.getClickCount() == 1 ) {
			Rectangle bounds	= client.fileTree.getRowBounds( selRow );
			final TreePath selPath	= client.fileTree.getPathForLocation( e.getX(), e.getY());

			// Check if state icon was clicked. This block enables the icon to function as a checkbox
			if((e.getX() > bounds.x) && e.getX() < bounds.x + 20 ) {
				// The state icon is toggled before the selection runs, so the selection sees the
				// new state.
				client.onStateIconClicked( selPath );
			}
			client.onTreeSelection(selPath);	// Select tree item no matter where the click occurred
		}
	}
}
