/*
 * Runnable that shows a message over the given frame. It then reports a failed finish through the
 * client's onProgress with zero elapsed time.
 */
package com.velronia.syncrify.client;

import javax.swing.JFrame;

import com.velronia.crypto.FileUtils;

final class ErrorReporter implements Runnable {

	private SyncrifyClient client;
	private final JFrame frame;
	private final String message;

	ErrorReporter(SyncrifyClient client, JFrame frame, String message) {
		this.client = client;
		this.frame = frame;
		this.message = message;
	}

	public void run() {
		FileUtils.showMessage(this.frame, message);
		client.onProgress(false, 0);
	}
}
