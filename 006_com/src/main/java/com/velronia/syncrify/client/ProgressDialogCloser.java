/*
 * Restores the UI after a folder operation: it sets the home folder's shared path, calls
 * updateUiOnFolderStateChange with false and clears the wait cursor on parent.
 */
package com.velronia.syncrify.client;

import java.awt.Component;

import com.velronia.archive.CommonUtils;

final class ProgressDialogCloser implements Runnable {

	private SyncrifyClient client = null;
	private final Component parent;
	ProgressDialogCloser(SyncrifyClient client, Component parent) {
		this.client = client;
		this.parent = parent;
	}
	public void run() {
		HomeFolder.getInstance().setSharedPath();
		client.updateUiOnFolderStateChange(false);
		CommonUtils.setWaitCursor(parent, false);
	}
}
