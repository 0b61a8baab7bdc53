/*
 * Re-evaluates the dialog's OK button on every key press in the text fields it is attached to. Key
 * release and key typed events are ignored.
 */
package com.velronia.syncrify.client.prepost;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

final class FieldKeyListener implements KeyListener {

	private PrePostDialog dialog;

	FieldKeyListener(PrePostDialog dialog) {
		this.dialog = dialog;
	}
	
	public final void keyPressed(KeyEvent ke) {
		dialog.updateOkState();
	}
	public final void keyReleased(KeyEvent ke) {
		// No action needed
	}
	public final void keyTyped(KeyEvent ke) {
		// No action needed
	}
}
