/*
 * Runnable that hands the stored path to the progress frame's status bar through onStatusChanged
 * when run.
 */
package com.velronia.syncrify.client;

final class ClientStatusRunnable implements Runnable
{
	private BackupProgressFrame owner;
	private final String path;

	ClientStatusRunnable(BackupProgressFrame owner, String path) {
		this.owner = owner;
		this.path = path;
	}

	public final void run() {
		owner.statusBar.onStatusChanged(path);
	}
}
