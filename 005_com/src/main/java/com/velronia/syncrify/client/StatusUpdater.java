package com.velronia.syncrify.client;

/**
 * Shows a status text in the encryption dialog, on the Swing event thread.
 */
final class StatusUpdater implements Runnable {
	private EncryptDialog dialog;
	private final String status;

	StatusUpdater(EncryptDialog dialog, String status) {
		this.dialog = dialog;
		this.status = status;
	}

	public final void run() {
		dialog.statusLabel.setText(status);
	}
}
