/*
 * Runnable that calls start on the given progress frame when run.
 */
package com.velronia.syncrify.client;

final class ClientInitRunnable implements Runnable
{
	private BackupProgressFrame owner;

	ClientInitRunnable(BackupProgressFrame owner) {
		this.owner = owner;
	}

	public final void run() {
		owner.start();
	}
}
