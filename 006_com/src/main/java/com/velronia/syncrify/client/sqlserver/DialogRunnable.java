/*
 * Wraps the dialog's runDeferredTask call in a Runnable that can be scheduled or run later.
 */
package com.velronia.syncrify.client.sqlserver;

final class DialogRunnable implements Runnable {

	private MsSqlConfigDialog dialog;
	
	DialogRunnable(MsSqlConfigDialog dialog) {
		this.dialog = dialog;
	}
	
	public void run() {
		dialog.runDeferredTask();
	}

}
