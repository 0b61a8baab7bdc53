package com.velronia.syncrify.client;

import javax.swing.JFrame;

/**
 * Displays a tip to the user informing them of the functionality of the application.
 *
 */
final class UsageTipRunner implements Runnable {
	private SyncrifyClient client;
	private final JFrame frame;

	UsageTipRunner(SyncrifyClient client, JFrame frame) {
		this.client = client;
		this.frame = frame;
	}

	public final void run() {
		// The tip text is read from a bundled HTML resource each time.
		String text = this.client.readResource("/resources/InitialComment.htm");
		String title = Messages.getInstance().getString("TTL_USAGE_TIP");
		// The last argument is passed as false to UsageTipDialog.
		UsageTipDialog d = new UsageTipDialog(frame, title, text, false);
		d.display();
	}
}
