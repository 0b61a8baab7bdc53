/*
 * Starts a restore only when the client has a profile; otherwise it displays the localized
 * no-profile error and does nothing else.
 */
package com.velronia.syncrify.client;

final class SyncrifyClient$87 implements Runnable {
	
	private SyncrifyClient client;

	SyncrifyClient$87(SyncrifyClient client) {
		super();
		this.client = client;
	}

	@Override
	public final void run() {
		 if (this.client.hasProfile()) {
			 this.client.startRestore();
	        } else {
	        	this.client.displayError(Messages.getInstance().getString("ERROR_NO_PROFILE_B4_RESTORE"));
	        }
	}
}
