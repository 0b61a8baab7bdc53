/*
 * Key listener for the options input that calls updateFetchButton on the profile dialog for each
 * typed key.
 */
package com.velronia.syncrify.client;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class OptionsKeyListener extends KeyAdapter {
	private CreateProfileDialog owner;
	OptionsKeyListener(CreateProfileDialog owner) {
		this.owner = owner;
	}

	public final void keyTyped(KeyEvent e) {
		owner.updateFetchButton();
	}
}
