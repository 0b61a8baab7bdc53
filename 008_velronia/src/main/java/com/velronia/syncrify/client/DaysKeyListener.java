package com.velronia.syncrify.client;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * When a key is released in the number of days field
 */
final class DaysKeyListener extends KeyAdapter {
	private RestoreByDaysDialog dialog;
	DaysKeyListener( RestoreByDaysDialog dialog ){ this.dialog = dialog; }
	/**
	 * Called on key release rather than key press, so the field text already includes the typed
	 * character.
	 */
	public final void keyReleased( KeyEvent e ) { dialog.computeRestoreTime(); }
}
