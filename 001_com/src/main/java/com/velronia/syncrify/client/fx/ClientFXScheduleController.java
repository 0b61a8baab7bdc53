package com.velronia.syncrify.client.fx;

/**
 * The schedule panel of the main window: the scheduler tab among the settings.
 */
final class ClientFXScheduleController {

	private ClientFXScheduleController() {
	}

	static void initializeAndShow(ClientFXOuterShellController shell) {
		shell.showTab("tbScheduler");
	}
}
