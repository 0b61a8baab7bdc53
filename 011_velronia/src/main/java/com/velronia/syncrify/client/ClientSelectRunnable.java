/*
 * Runnable that passes the index fixed at construction to the progress frame's onItemSelected when
 * run.
 */
package com.velronia.syncrify.client;

final class ClientSelectRunnable implements Runnable
{
	private BackupProgressFrame owner;
	private final int index;

	ClientSelectRunnable(BackupProgressFrame owner, int index) {
		this.owner = owner;
		this.index = index;
	}

	public final void run() {
		owner.onItemSelected(index);
	}
}
