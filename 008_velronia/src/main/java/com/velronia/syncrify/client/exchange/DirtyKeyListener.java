/*
 * Marks the settings dialog as edited whenever a key is typed in one of its text fields.
 */
package com.velronia.syncrify.client.exchange;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class DirtyKeyListener extends KeyAdapter {

	private ExchangeSettingsDialog dialog;
	public DirtyKeyListener( ExchangeSettingsDialog dialog) {
		this.dialog = dialog;
	}

	public final void keyTyped( KeyEvent e) {
		dialog.dirty = true;
		System.out.println( "Dirty");
	}
}
