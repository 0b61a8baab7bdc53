/*
 * Key listener that enables the save button whenever a character is typed; key presses without a
 * typed character don't trigger it.
 */
package com.velronia.syncrify.client;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class EnableOnKeyListener extends KeyAdapter {
	private SyncrifyClient client;
	EnableOnKeyListener(SyncrifyClient client) {
		this.client = client;
	}
	
	@Override
	public final void keyTyped(KeyEvent e) {
		client.saveButton.setEnabled(true);
	}
}
