/*
 * Lets the user pick a destination directory for the selected RestorePathDialog row, writes it
 * into the path column, and clears the wait cursor that TableClickListener set.
 */
package com.velronia.syncrify.client;

import java.io.File;

import com.velronia.archive.CommonUtils;

/**
 * 
 * Runnable task to browse for destination directory
 * 
 */
final class BrowseTask implements Runnable {
	private RestorePathDialog dialog;

	BrowseTask(RestorePathDialog dialog) {
		super();
		this.dialog = dialog;
	}

	public final void run() {
		File destination = CommonUtils.chooseFile(dialog, null, null, true, 2);
		if (destination != null) {
			// Entries marked "F" by editRestorePaths keep their name under the chosen folder, e.g.
			// "/restore" plus "report.txt" gives "/restore/report.txt"; other entries take the
			// folder itself.
			if (((FileEntry) dialog.rows.get(dialog.pathTable.getSelectedRow())).getChecksum().equals("F")) {
				String rootPath = (String) dialog.pathTable.getValueAt(dialog.pathTable.getSelectedRow(), 1);
				File file = new File(destination, rootPath);
				dialog.pathTable.setValueAt(file.getAbsolutePath(), dialog.pathTable.getSelectedRow(), 2);
			} else {
				dialog.pathTable.setValueAt(destination.getAbsolutePath(), dialog.pathTable.getSelectedRow(), 2);
			}
		}

		CommonUtils.setWaitCursor(dialog, false);
	}
}
