/*
 * Starts a restore only when a profile is selected in the combo box, and otherwise shows the
 * no-profile error instead.
 */
package com.velronia.syncrify.client;

final class StartRestoreTask implements Runnable {
	private SyncrifyClient client;

	StartRestoreTask(SyncrifyClient client) {
		this.client = client;
	}

	@Override
	public final void run() {

		if (client.profileCombo.getSelectedItem() != null) {
			client.startRestore();
		} else {
			client.displayError(Messages.getInstance().getString("ERROR_NO_PROFILE_B4_RESTORE"));
		}
	}
}
