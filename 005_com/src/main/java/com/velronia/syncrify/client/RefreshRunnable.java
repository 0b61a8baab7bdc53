/*
 * Runnable that asks a progress frame to refresh itself when run.
 */
package com.velronia.syncrify.client;

final class RefreshRunnable implements Runnable {
	private BackupProgressFrame panel;

	RefreshRunnable(BackupProgressFrame panel) {
		this.panel = panel;
	}

	public final void run() {
		panel.refresh();
	}
}
