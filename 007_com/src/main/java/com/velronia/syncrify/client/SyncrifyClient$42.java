/*
 * Handles a menu action by asking the client to show the trash page that the AppHolder.Translator
 * instance supplies.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SyncrifyClient$42 implements ActionListener {

	private SyncrifyClient client;

	SyncrifyClient$42(SyncrifyClient client) {
		super();
		this.client = client;
	}

	@Override
	public final void actionPerformed(ActionEvent actionEvent) {
		this.client.showPage(AppHolder.Translator.getInstance().getTrashPage());
	}
}
