package com.velronia.syncrify.client;

/**
 * Runs the encryption or decryption of the dialog's selection off the event thread.
 */
final class ProcessingTask implements Runnable {
	private EncryptDialog dialog;

	ProcessingTask(EncryptDialog dialog) {
		this.dialog = dialog;
	}

	public final void run() {
		EncryptDialog.runProcessing(dialog);
	}
}
