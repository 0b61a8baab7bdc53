package com.velronia.syncrify.client;

final class ReloadTask implements Runnable {

	private CreateProfileDialog owner;

	ReloadTask(final CreateProfileDialog owner) {
		this.owner = owner;
	}

	public final void run() {
		// Runs browseForProfile on whichever thread executes this task.
		owner.browseForProfile();
	}
}
