/*
 * Runnable that first passes its stored client to SyncrifyClient.access$4100 and then turns off
 * the wait cursor on the given frame, in that order.
 */
package com.velronia.syncrify.client;

import javax.swing.JFrame;

import com.velronia.archive.CommonUtils;

final class FrameHideRunnable implements Runnable {
	private SyncrifyClient client;
	private final JFrame frame;

	FrameHideRunnable(SyncrifyClient bc, JFrame jr) {
		client = bc;
		frame = jr;
	}

	public final void run() {
			SyncrifyClient.access$4100(client);
			CommonUtils.setWaitCursor(frame, false);
	}
}
