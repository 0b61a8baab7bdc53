package com.velronia.syncrify.statusviewer;

/**
 * A Runnable used by the JobStatusDialog to display itself in EDT
 */
final class ShowDialogTask implements Runnable {
	private JobStatusDialog dialog;

	ShowDialogTask(JobStatusDialog inJobStatusDialog) {
		this.dialog = inJobStatusDialog;
	}

	@Override
	public final void run() {
		this.dialog.setVisible(true);
	}

}
