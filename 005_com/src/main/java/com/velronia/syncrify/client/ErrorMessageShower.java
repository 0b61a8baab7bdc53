/*
 * Runnable that shows a stored error message over the given frame, postponing the dialog until run
 * is called, for example from the Swing event queue.
 */
package com.velronia.syncrify.client;

import com.velronia.crypto.FileUtils;

import javax.swing.JFrame;

final class ErrorMessageShower implements Runnable {
	final private JFrame frame;
	final private String message;
	ErrorMessageShower(SyncrifyClient client, JFrame frame, String message) {
		this.frame = frame;
		this.message = message;
	}
	public final void run() {
		FileUtils.showError(this.frame, message);
	}

}
