/*
 * Steps to the next job by incrementing the panel's index; nothing redraws until setJobs, which
 * resets an out-of-range index to 0.
 */
package com.velronia.syncrify.statusviewer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class NextJobListener implements ActionListener {
	private JobStatusPanel panel;

	NextJobListener(JobStatusPanel inJobStatusPanel) {
		this.panel = inJobStatusPanel;
	}

	@Override
	public final void actionPerformed(ActionEvent inActionEvent) {
		this.panel.activeJobIndex++;
	}

}
