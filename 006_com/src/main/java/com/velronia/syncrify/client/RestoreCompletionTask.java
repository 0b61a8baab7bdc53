/*
 * Runs after a restore: an exitCode of -1 shows the failure, and any other value finishes.
 */
package com.velronia.syncrify.client;

final class RestoreCompletionTask implements Runnable {
	private RestoreRunner owner;

	RestoreCompletionTask(RestoreRunner o) {
		this.owner=o;
	}

	public final void run() {
		if ( owner.exitCode == -1 ) {
			owner.showFailure();
		} else {
			owner.finish();
		}
	}
}
