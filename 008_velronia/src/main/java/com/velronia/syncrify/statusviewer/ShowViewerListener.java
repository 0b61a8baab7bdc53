package com.velronia.syncrify.statusviewer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Handles the menu item on the context menu for the status viewer
 */
final class ShowViewerListener implements ActionListener {

	private JobStatusViewerApp owner;
	
	ShowViewerListener(final JobStatusViewerApp owner){
		this.owner = owner;
	}
	
	/**
	 * Toggles the viewer the same way a left click on the tray icon does.
	 */
	public final void actionPerformed(final ActionEvent e) {
		owner.showViewer();
	}
}
