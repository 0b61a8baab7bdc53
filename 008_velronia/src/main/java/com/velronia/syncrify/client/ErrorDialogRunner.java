/*
 * Shows the stored message in an error dialog over the given frame; as a Runnable it can be queued
 * on the event dispatch thread.
 */
package com.velronia.syncrify.client;

import javax.swing.JFrame;

import com.velronia.archive.CommonUtils;

/**
 * ErrorDialogRunner pops up an error dialog box.
 *
 */
final class ErrorDialogRunner implements Runnable {

	private final JFrame frame;
	private final String message;

	ErrorDialogRunner(SyncrifyClient syncrifyClient, JFrame frame, String err) {
		this.frame = frame;
		this.message = err;
	}

	public final void run() {
		CommonUtils.showError(frame, message);
	}
}
