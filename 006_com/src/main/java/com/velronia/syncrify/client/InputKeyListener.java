/*
 * Refreshes the profile dialog's fetch button after each typed key, the same way the other form
 * key listeners do.
 */
package com.velronia.syncrify.client;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class InputKeyListener extends KeyAdapter {
	private CreateProfileDialog owner;

	InputKeyListener(CreateProfileDialog owner) {
		this.owner = owner;
	}

	public final void keyTyped(KeyEvent e) {
		owner.updateFetchButton();
	}
}
