/*
 * Key listener that asks the profile dialog to re-check its fetch button on every typed key.
 */
package com.velronia.syncrify.client;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class FormKeyListener extends KeyAdapter {
	private CreateProfileDialog owner;
	FormKeyListener(final CreateProfileDialog owner) {
		this.owner = owner;
	}
	public final void keyTyped(final KeyEvent e) {
		owner.updateFetchButton();
	}
}
