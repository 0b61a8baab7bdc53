/*
 * Stamps each click time so that AutoHideTask, which hides the popup once that stamp is over 5000
 * ms old, keeps it open longer.
 */
package com.velronia.syncrify.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * 
 * Class to see if the popup was clicked
 * 
 */
final class PopupClickListener extends MouseAdapter {
	private DocStatusPopup popup;

    PopupClickListener(DocStatusPopup popup) {
		super();
		this.popup = popup;
    }

	public final void mouseClicked(MouseEvent e) {
		popup.lastClickTime = System.currentTimeMillis();
    }
}
