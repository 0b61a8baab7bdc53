package com.velronia.syncrify.client;

final class ReloadTask implements Runnable {

	private CreateProfileDialog owner;

	ReloadTask(final CreateProfileDialog owner) {
		this.owner = owner;
	}

	public final void run() {
		// Runs loadProfilesFromServer on whichever thread executes this task.
		owner.loadProfilesFromServer();
	}
}
