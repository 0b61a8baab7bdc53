package com.velronia.syncrify.client;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.tree.TreePath;

/**
 * Handles presses on the file tree; clicks outside any row do nothing.
 */
final class TreeNodeMousePressListener extends MouseAdapter
{
	private SyncrifyClient client;

	TreeNodeMousePressListener(SyncrifyClient client) {
		this.client = client;
	}

	@Override
	public final void mousePressed(MouseEvent me)
	{
		// Check if there is a row under the mouse. If there is not, just return
		final int i = client.fileTree.getRowForLocation(me.getX(), me.getY());
	    // getRowForLocation returns -1 when no row is under the point.
	    if(i == -1)
	    	return;
	    	    
		// On a single click, toggle the check box when it was hit and select the path.
	    if( me.getClickCount()==1 )
	    {
        	// Row bounds locate the check box, which is taken to span the first 20 pixels of the
        	// row.
        	Rectangle rectangle = client.fileTree.getRowBounds( i );
    
        	TreePath path = client.fileTree.getPathForLocation( me.getX(), me.getY() );

        	// Both bounds are strict, so with rectangle.x = 10 only x from 11 to 29 toggles.
        	if( me.getX() > rectangle.x && me.getX() < rectangle.x + 20 )
        		client.toggleItem( path );
        	
        	// Selection is updated on every single click, whether or not the box toggled.
        	client.onTreeSelectionChanged( path );
	    }
	}
}
