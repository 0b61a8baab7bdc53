/*
 * Runnable that selects a fixed profile name through the client's profile manager when run, so the
 * selection can be deferred.
 */
package com.velronia.syncrify.client;

final class SelectProfileTask implements Runnable {
	private SyncrifyClient client;
	private final String profileName;
	SelectProfileTask(SyncrifyClient client, String profileName) {
		this.client = client;
		this.profileName = profileName;
	}
	
	public final void run() {
		client.profileManager.selectProfile(profileName);
	}
}
