package com.velronia.syncrify.client;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Typing in the URL field of the new profile dialog enables the fetch button once URL, e-mail and
 * password are all filled in.
 */
final class NewProfileUrlKeyListener extends KeyAdapter {

	private final NewProfileDialog dialog;

	NewProfileUrlKeyListener(NewProfileDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void keyReleased(KeyEvent e) {
		dialog.updateFetchButtonState();
	}
}
