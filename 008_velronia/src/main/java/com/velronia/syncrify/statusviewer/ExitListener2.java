/*
 * Ends the whole process with exit status zero when the tray menu's exit item is chosen.
 */
package com.velronia.syncrify.statusviewer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ExitListener2 implements ActionListener {

	ExitListener2(JobStatusViewerApp jobStatusViewerApp) {
	}

	public final void actionPerformed(final ActionEvent e) {
		System.exit(0);
	}
}
