/*
 * Routes mouse events from the version list to the dialog, and only a double click acts: the raw
 * event is passed on to versionRowDoubleClicked.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Widget;

final class FileVersionListMouseHandler implements ListControlMouseListener {

	private FileVersionDialog dialog;

	FileVersionListMouseHandler(FileVersionDialog dialog) {
		this.dialog = dialog;
	}

	/**
	 * Single and right clicks are accepted but ignored.
	 */
	public final void onClick(Widget listBox, Event event) {
	}

	public final void onDoubleClick(Widget listBox, Event event) {
		this.dialog.versionRowDoubleClicked(event);
	}

	public final void onRightClick(Widget listBox, Event event) {
	}

}
