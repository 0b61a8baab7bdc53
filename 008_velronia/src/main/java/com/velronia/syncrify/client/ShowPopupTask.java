/*
 * Places the status popup at a component's screen position, fills it from the given file and node,
 * and starts an AutoHideTask thread on each run.
 */
package com.velronia.syncrify.client;

import java.awt.Component;
import java.awt.Point;
import java.io.File;

/**
 * 
 * Task to show the pop-up window
 * 
 */
final class ShowPopupTask implements Runnable {
	private DocStatusPopup popup;
    private final Component component;
    private final File file;
    private final FileTreeNode node;

	ShowPopupTask(DocStatusPopup popup, Component component, File file, FileTreeNode node) {
		super();
		this.popup = popup;
        this.component = component;
        this.file = file;
        this.node = node;
    }

	public final void run() {
		Point p = component.getLocationOnScreen();
		popup.setLocation(p);
		popup.showFile(file, node);
		// Resetting the stamp gives the popup a fresh five-second window before auto-hide.
		popup.lastClickTime = System.currentTimeMillis();

		// A popup already on screen only needs a repaint to show the new icon.
		if (popup.isVisible()) {
			popup.statusPanel.repaint();
		} else {
			popup.setVisible(true);
		}

		AutoHideTask dst = new AutoHideTask(popup);
		Thread t = new Thread(dst);
		t.start();
    }
}
