/*
 * Runnable that sets the status label text, so status changes can be queued onto the event thread.
 */
package com.velronia.syncrify.client;

final class StatusUpdater implements Runnable {
	private final String str;
	private EncryptDecryptDialog dlg;
	
	StatusUpdater(EncryptDecryptDialog dlg, String str) {
		this.dlg = dlg;
		this.str = str;
	}

	@Override
	public final void run() {
		dlg.statusLabel.setText(str);
	}
}
