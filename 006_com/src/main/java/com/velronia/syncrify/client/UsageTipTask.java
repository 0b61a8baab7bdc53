/*
 * Shows the usage tip. It resolves a localized path for the initial comment HTML resource and
 * opens it in an HtmlConfirmDialog over the frame, titled with the usage tip string.
 */
package com.velronia.syncrify.client;

import javax.swing.JFrame;

final class UsageTipTask implements Runnable {

	private SyncrifyClient client = null;
	private final JFrame frame;

	UsageTipTask(SyncrifyClient client, JFrame frame) {
		this.client = client;
		this.frame = frame;
	}
	public void run() {
		String file = this.client.resolveLocalizedPath("/resources/InitialComment.htm");

		HtmlConfirmDialog dlg = new HtmlConfirmDialog(frame, Messages.getInstance()
				.getString("TTL_USAGE_TIP"), file, false);
		dlg.showDialog();
	}
}
