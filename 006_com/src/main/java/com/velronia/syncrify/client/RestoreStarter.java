/*
 * Starts a restore only when the profile exists on the server; otherwise it shows the no-profile
 * error through the client and returns.
 */
package com.velronia.syncrify.client;

final class RestoreStarter implements Runnable {

	private SyncrifyClient client = null;

	RestoreStarter(SyncrifyClient client) {
		this.client = client;
	}

		public void run() {

			if (!client.profileExistsOnServer()) {
				client.displayError(Messages.getInstance().getString(
						"ERROR_NO_PROFILE_B4_RESTORE"));
				return;
			}
			this.client.startRestore();
		}
}
