package com.velronia.syncrify.client;

/**
 * Background task of the new profile dialog that fetches the profile names from the server.
 */
final class FetchProfilesTask implements Runnable {

	private final NewProfileDialog dialog;

	FetchProfilesTask(NewProfileDialog dialog) {
		this.dialog = dialog;
	}

	public final void run() {
		NewProfileDialog.fetchProfiles(dialog);
	}
}
