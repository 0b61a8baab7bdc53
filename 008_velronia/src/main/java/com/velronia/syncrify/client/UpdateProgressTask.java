package com.velronia.syncrify.client;

/**
 * Moves the progress bar of the backup progress window; runs on the event thread.
 */
final class UpdateProgressTask implements Runnable {
	private final BackupProgressFrame frame;
	private final int value;

	UpdateProgressTask(BackupProgressFrame frame, int value) {
		this.frame = frame;
		this.value = value;
	}

	public final void run() {
		BackupProgressFrame.updateProgress(frame, value);
	}
}
