package com.velronia.syncrify.client;

/**
 * Moves the encryption dialog's progress bar to the given percentage, on the Swing event thread.
 */
final class ProgressUpdater2 implements Runnable {
	private EncryptDialog dialog;
	private final int percent;

	ProgressUpdater2(EncryptDialog dialog, int percent) {
		this.dialog = dialog;
		this.percent = percent;
	}

	public final void run() {
		dialog.progressBar.setValue(percent);
	}
}
