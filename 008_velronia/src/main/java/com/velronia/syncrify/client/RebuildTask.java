/*
 * Restores the current file when selectedVersion is -1 (the current row), otherwise rebuilds the
 * chosen older version.
 */
package com.velronia.syncrify.client;

final class RebuildTask implements Runnable {
	private VersionDialog dialog;

	RebuildTask(VersionDialog dialog) {
		this.dialog = dialog;
	}

	public final void run() {
		if (dialog.selectedVersion == -1) {
			dialog.restoreCurrent();
		} else {
			dialog.rebuildOlderVersion();
		}		
	}
}
