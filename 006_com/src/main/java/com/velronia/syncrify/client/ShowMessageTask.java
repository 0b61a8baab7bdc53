/*
 * Shows the given message on the frame as an error through CommonUtils.showError; the client
 * argument is accepted but not stored.
 */
package com.velronia.syncrify.client;

import javax.swing.JFrame;

import com.velronia.archive.CommonUtils;

final class ShowMessageTask implements Runnable {

	private final JFrame frame;
	private final String message;

	ShowMessageTask(SyncrifyClient client, JFrame frame, String message) {
		this.frame = frame;
		this.message = message;
	}
	public void run() {
		CommonUtils.showError(frame, message);
	}
}
