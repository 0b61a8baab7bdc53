/*
 * Each Restore click starts a new thread running RebuildTask, keeping server calls and the
 * download off the event dispatch thread.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RestoreAction implements ActionListener {
	private VersionDialog dialog;
	
	RestoreAction(VersionDialog dialog) {
		this.dialog = dialog;
	}
	
	public final void actionPerformed(ActionEvent e) {
		// Restore in a separate thread
		new Thread(new RebuildTask(dialog)).start(); 
	}
}
