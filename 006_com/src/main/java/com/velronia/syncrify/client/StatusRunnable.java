/*
 * Sets an EncryptDialog's status label to the text fixed at construction each time it runs.
 */
package com.velronia.syncrify.client;

final class StatusRunnable implements Runnable {
	private EncryptDialog dialog;
	private final String status;
	
	StatusRunnable( EncryptDialog dialog, String status ) {
		this.dialog = dialog;
		this.status = status;
	}
	
	public final void run() {
		dialog.statusLabel.setText(status);
	}
}
