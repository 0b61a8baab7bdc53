/*
 * Shows the stored message in an information dialog over the given frame; as a Runnable it can be
 * queued on the event dispatch thread.
 */
package com.velronia.syncrify.client;

import javax.swing.JFrame;

import com.velronia.archive.CommonUtils;

/**
 * InfoDialogRunner pops up an information dialog box.
 *
 */
final class InfoDialogRunner implements Runnable {

	private final JFrame frame;
	private final String message;

	InfoDialogRunner(SyncrifyClient syncrifyClient, JFrame frame, String msg) {
		this.frame = frame;
		this.message = msg;
	}

	public final void run() {
		CommonUtils.showMessage(frame, message);
	}
}
