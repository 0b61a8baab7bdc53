/*
 * Action handler that reads the about URL from the BrandingDefaults singleton and asks its stored
 * client to open it. The URL is fetched at click time, not when the listener is built.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.velronia.syncrify.backupsupport.BrandingDefaults;

final class ClientProfileEditListener implements ActionListener {
	private SyncrifyClient client;

	ClientProfileEditListener(SyncrifyClient bc) {
		client = bc;
	}

	public final void actionPerformed(ActionEvent event) {
		client.openUrl(BrandingDefaults.getInstance().getAboutUrl ());
		return;
	}
}
