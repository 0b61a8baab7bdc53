/*
 * Starts a folder browse when the user single-clicks a cell in the path column of the restore
 * table.
 */
package com.velronia.syncrify.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import com.velronia.archive.CommonUtils;

/**
 * 
 * For handling click events on the table row
 * 
 */
final class TableClickListener extends MouseAdapter {
	private RestorePathDialog dialog;

	TableClickListener(RestorePathDialog dialog) {
		super();
		this.dialog = dialog;
    }

	public final void mouseClicked(MouseEvent e) {

		if (e.getClickCount() == 1) {
			if (dialog.pathTable.getSelectedColumn() == 2) {
				BrowseTask bt = new BrowseTask(dialog);

				// Show the hour glass
				CommonUtils.setWaitCursor(dialog, true);

				// The chooser runs on its own thread; BrowseTask turns the wait cursor off when it
				// returns.
				Thread t = new Thread(bt);
				t.start();
			}
		}
    }
}
