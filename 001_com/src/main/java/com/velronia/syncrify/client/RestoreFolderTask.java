package com.velronia.syncrify.client;

import java.io.File;

import com.velronia.syncrify.client.plugin.RestorePlugin;

/**
 * Restores a folder of the selected profile in place (its current version), with or without its
 * subfolders, on its own thread.
 */
final class RestoreFolderTask implements Runnable {

	private final SyncrifyClient client;
	private final File topFolder;
	private final File folder;
	private final boolean recursive;
	private final RestorePlugin plugin;

	RestoreFolderTask(SyncrifyClient client, File topFolder, File folder, boolean recursive, RestorePlugin plugin) {
		this.client = client;
		this.topFolder = topFolder;
		this.folder = folder;
		this.recursive = recursive;
		this.plugin = plugin;
	}

	@Override
	public void run() {
		RestoreOptions options = new RestoreOptions();
		options.setOriginalFolderPath(folder.getAbsolutePath());
		options.setRecursive(recursive);
		client.restoreProfile(new ClientProfile(client.getSelectedProfile()), topFolder, folder, options, plugin);
	}
}
