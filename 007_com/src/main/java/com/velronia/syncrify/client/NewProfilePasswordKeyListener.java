package com.velronia.syncrify.client;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Typing in the password field of the new profile dialog enables the fetch button once URL, e-mail and
 * password are all filled in.
 */
final class NewProfilePasswordKeyListener extends KeyAdapter {

	private final NewProfileDialog dialog;

	NewProfilePasswordKeyListener(NewProfileDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void keyReleased(KeyEvent e) {
		dialog.updateFetchButtonState();
	}
}
