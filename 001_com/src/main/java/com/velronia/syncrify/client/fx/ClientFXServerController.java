package com.velronia.syncrify.client.fx;

/**
 * The server panel of the main window: the connection tab (server, login, password).
 */
final class ClientFXServerController {

	private ClientFXServerController() {
	}

	static void initializeAndShow(ClientFXOuterShellController shell) {
		shell.showTab("tabConnection");
	}
}
