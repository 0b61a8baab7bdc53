package com.velronia.syncrify.client.fx;

/**
 * The log panel of the main window: the log of the last backup run, in the log viewer.
 */
final class ClientFXLogController {

	private ClientFXLogController() {
	}

	static void initializeAndShow(ClientFXOuterShellController shell) {
		shell.showLastBackupLog();
	}
}
