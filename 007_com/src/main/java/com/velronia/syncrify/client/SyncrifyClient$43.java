/*
 * Handles a menu action by asking the client to show the symbolic links page that the
 * AppHolder.Translator instance supplies.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SyncrifyClient$43 implements ActionListener {
	
	private SyncrifyClient client;

	SyncrifyClient$43(SyncrifyClient client) {
		super();
		this.client = client;
	}

	@Override
	public final void actionPerformed(ActionEvent event) {
		this.client.showPage(AppHolder.Translator.getInstance().getSymbolicLinksPage());
	}
}
