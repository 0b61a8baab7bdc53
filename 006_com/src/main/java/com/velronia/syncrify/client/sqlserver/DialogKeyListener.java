/*
 * Forwards only key presses to the dialog's handleKeyPressed; key releases and typed keys are
 * received and ignored. Every press triggers one call.
 */
package com.velronia.syncrify.client.sqlserver;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

final class DialogKeyListener implements KeyListener {

	private MsSqlConfigDialog dialog;
	
	DialogKeyListener(MsSqlConfigDialog dialog) {
		this.dialog = dialog;
	}
	
	public void keyReleased(KeyEvent e) {
	}

	public void keyPressed(KeyEvent e) {
		dialog.handleKeyPressed();
	}

	public void keyTyped(KeyEvent e) {
	}

}
