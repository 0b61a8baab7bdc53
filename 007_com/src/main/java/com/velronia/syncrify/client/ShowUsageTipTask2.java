/*
 * Loads the usage tip HTML from the /resources/InitialComment.htm resource and shows it in an
 * HtmlDialog over the given frame, titled with the localized TTL_USAGE_TIP text.
 */
package com.velronia.syncrify.client;

import javax.swing.JFrame;

final class ShowUsageTipTask2 implements Runnable {
	
	private final JFrame frame;

	ShowUsageTipTask2(SyncrifyClient client, JFrame frame) {
		super();
		this.frame = frame;
	}

	@Override
	public final void run() {
        String s = "/resources/InitialComment.htm";
        
        s = new ResourceLoader().readText(s);
        
        HtmlDialog dialog = new HtmlDialog(frame, Messages.getInstance().getString("TTL_USAGE_TIP"), s, false);
        dialog.showAndGetResult();
    }
}
