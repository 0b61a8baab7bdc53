/*
 * Action listener that opens the branding's primary link through the client whenever its action
 * fires, looking up the link at each event.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.velronia.syncrify.support2.Branding;

final class SyncrifyClient$41 implements ActionListener {
	private SyncrifyClient client;

	SyncrifyClient$41(SyncrifyClient client) {
		this.client = client;
	}

	@Override
	public final void actionPerformed(ActionEvent evt) {

		client.openLink(Branding.getInstance().getPrimaryLink());
	}
}
