package com.velronia.syncrify.client;

import com.velronia.archive.CommonUtils;

/**
 * 
 * AutoHideTask checks whether it is a good time to hide the popup or not
 * 
 */
final class AutoHideTask implements Runnable {
	private DocStatusPopup popup;

	AutoHideTask(DocStatusPopup popup) {
		this.popup = popup;
	}

	public final void run() {
		// Every show starts another of these threads; each exits once the popup is no longer
		// visible.
		while (true) {
			CommonUtils.sleepQuietly(1000);
			if (!popup.isVisible()) {
				return;
			}
			// Hides once more than 5000 ms have passed since the last click or show, checked about
			// once a second.
			if (popup.lastClickTime < System.currentTimeMillis() - 5000 && popup.isVisible()) {
				popup.setVisible(false);
				return;
			}
		}
	}
}
