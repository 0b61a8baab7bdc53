package com.velronia.syncrify.client.fx;

/**
 * The properties panel of the main window: the settings tab of the profile.
 */
final class ClientFXPropertiesController {

	private ClientFXPropertiesController() {
	}

	static void initializeAndShow(ClientFXOuterShellController shell) {
		shell.showTab("tabSettings");
	}
}
