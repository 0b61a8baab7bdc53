/*
 * Runnable that startCleanup runs on a new thread, passing its DeleteManager to a static cleanup
 * call.
 */
package com.velronia.syncrify.cache;

final class CleanupTask implements Runnable {

	private DeleteManager owner;
	
	CleanupTask (DeleteManager owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		DeleteManager.cleanupDeletedFiles(owner);
	}
}
