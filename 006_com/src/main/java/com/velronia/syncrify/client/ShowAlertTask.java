/*
 * Shows the given message on the frame through CommonUtils.showMessage; the client argument is
 * accepted but not stored.
 */
package com.velronia.syncrify.client;

import javax.swing.JFrame;

import com.velronia.archive.CommonUtils;

final class ShowAlertTask implements Runnable {

	private final JFrame frame;
	private final String message;

	ShowAlertTask(SyncrifyClient client, JFrame frame, String message) {
		this.frame = frame;
		this.message = message;
	}
	public void run() {
		CommonUtils.showMessage(frame, message);
	}
}
