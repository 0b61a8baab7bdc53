package com.velronia.syncrify.statusviewer;

/**
 * Used by the JobStatusDialog to move the dialog to a new position and show it
 */
final class MoveAndShowTask implements Runnable {
	private final int y;
	private final int x;
	private JobStatusDialog dialog;

	MoveAndShowTask(JobStatusDialog inJobStatusDialog, int x, int y) {
		this.dialog = inJobStatusDialog;
		this.x = x;
		this.y = y;
	}

	@Override
	public final void run() {
		this.dialog.setLocation(this.x, this.y);
		this.dialog.setVisible(true);
	}

}
