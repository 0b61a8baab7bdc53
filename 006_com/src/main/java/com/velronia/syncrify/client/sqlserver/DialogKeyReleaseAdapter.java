/*
 * Calls the dialog's computeFinalUrl on each key release; other key events fall to KeyAdapter's
 * empty defaults.
 */
package com.velronia.syncrify.client.sqlserver;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class DialogKeyReleaseAdapter extends KeyAdapter {
	
	private MsSqlConfigDialog dialog;
	
	DialogKeyReleaseAdapter(MsSqlConfigDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void keyReleased(KeyEvent e) {		
		dialog.computeFinalUrl();
	}

}
