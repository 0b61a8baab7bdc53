package com.velronia.syncrify.client.fx;

/**
 * The folders/files panel of the main window: the tree of the profile's folders and files.
 */
final class ClientFXFoldersAndFilesController {

	private ClientFXFoldersAndFilesController() {
	}

	static void initializeAndShow(ClientFXOuterShellController shell) {
		shell.showTab("tabFiles");
	}
}
