/*
 * Forwards only the about-to-become-visible popup event to client.onPopupMenuShown; cancel and
 * hide events do nothing.
 */
package com.velronia.syncrify.client;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Handles when a Popup menu is about to become visible.
 */
final class SyncPopupMenuListener implements PopupMenuListener {

	private SyncrifyClient client;


	SyncPopupMenuListener(SyncrifyClient client) {
		this.client = client;
	}


	/**
	 * Left empty, so a canceled popup triggers nothing in the client.
	 */
	@Override
	public void popupMenuCanceled(PopupMenuEvent e) {
	}


	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {  
	}


	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		// Fires before the popup is displayed, so the client gets its call ahead of the menu
		// appearing.
		client.onPopupMenuShown();
	}

}
