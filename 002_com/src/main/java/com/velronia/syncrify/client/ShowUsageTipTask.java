/*
 * Loads the bundled usage-tip HTML page and shows it in a dialog owned by the given frame, with
 * the title taken from the messages bundle.
 */
package com.velronia.syncrify.client;

import javax.swing.JFrame;

final class ShowUsageTipTask implements Runnable {
	private final JFrame frame;

	ShowUsageTipTask(SyncrifyClient client, JFrame frame) {
		this.frame = frame;
	}

	@Override
	public final void run() {

		String url = "/resources/InitialComment.htm";
		String usageTip = new ResourceLoader().readText(url);
		HtmlDialog uTip = new HtmlDialog(frame, Messages.getInstance().getString("TTL_USAGE_TIP"), usageTip, false);

		uTip.showAndGetResult();
	}
}
