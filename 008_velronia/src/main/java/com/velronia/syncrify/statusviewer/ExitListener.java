/*
 * Hides the status view when the exit button is pressed, through the host's clearStatus, which
 * JobStatusDialog answers with setVisible(false).
 */
package com.velronia.syncrify.statusviewer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ExitListener implements ActionListener {
	private JobStatusPanel panel;

	ExitListener(JobStatusPanel inJobStatusPanel) {
		this.panel = inJobStatusPanel;
	}

	@Override
	public final void actionPerformed(ActionEvent inActionEvent) {
		this.panel.host.clearStatus();
	}

}
