/*
 * Sets the version dialog's status label; VersionDialog.setStatus runs it on the event dispatch
 * thread.
 */
package com.velronia.syncrify.client;

final class StatusUpdater2 implements Runnable {

	private final String text;
	private VersionDialog dialog;

	StatusUpdater2(VersionDialog dialog, String text) {
		this.dialog = dialog;
		this.text = text;
	}
	
	public final void run() {
		dialog.statusLabel.setText(text);
	}
}
