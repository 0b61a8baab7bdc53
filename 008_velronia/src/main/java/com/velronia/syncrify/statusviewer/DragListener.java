/*
 * Moves the status dialog while the mouse drags over the panel, keeping the panel centred on the
 * pointer; plain moves are ignored.
 */
package com.velronia.syncrify.statusviewer;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

final class DragListener implements MouseMotionListener {
	private JobStatusPanel panel;

	DragListener(JobStatusPanel inJobStatusPanel) {
		this.panel = inJobStatusPanel;
	}

	@Override
	public final void mouseDragged(MouseEvent inEvent) {
		Point loc = MouseInfo.getPointerInfo().getLocation();
		// Half the panel size is subtracted so the pointer sits at its centre;
		// JobStatusDialog.moveTo drops negative results.
		this.panel.host.moveTo(loc.x - this.panel.getWidth() / 2, loc.y - this.panel.getHeight() / 2);
	}

	@Override
	public final void mouseMoved(MouseEvent inEvent) {
	}
}
