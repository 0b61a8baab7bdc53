package com.velronia.syncrify.client.fx;

/**
 * The status panel of the main window: the profile and its connection, on the first tab.
 */
final class ClientFXHomeController {

	private ClientFXHomeController() {
	}

	static void initializeAndShow(ClientFXOuterShellController shell) {
		shell.showTab("tabConnection");
	}
}
