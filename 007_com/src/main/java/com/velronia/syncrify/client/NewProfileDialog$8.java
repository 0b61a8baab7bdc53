package com.velronia.syncrify.client;

/**
 * Background task of the new profile dialog that fetches the profile names from the server.
 */
final class NewProfileDialog$8 implements Runnable {

	private final NewProfileDialog dialog;

	NewProfileDialog$8(NewProfileDialog dialog) {
		this.dialog = dialog;
	}

	public final void run() {
		NewProfileDialog.fetchProfiles(dialog);
	}
}
