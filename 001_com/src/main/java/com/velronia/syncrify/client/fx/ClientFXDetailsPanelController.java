package com.velronia.syncrify.client.fx;

/**
 * The details panel of the main window: the advanced options among the settings.
 */
final class ClientFXDetailsPanelController {

	private ClientFXDetailsPanelController() {
	}

	static void initializeAndShow(ClientFXOuterShellController shell) {
		shell.showTab("tbAdvanced");
	}
}
