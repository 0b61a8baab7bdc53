/*
 * Runnable that reports a stored progress index to a progress frame when it runs.
 */
package com.velronia.syncrify.client;

final class ProgressUpdater implements Runnable {
	private BackupProgressFrame panel;
	private final int index;
	ProgressUpdater(BackupProgressFrame panel, int index) {
		this.panel = panel;
		this.index = index;
	}
	public final void run() {
		panel.progressUpdated(index);
	}

}
