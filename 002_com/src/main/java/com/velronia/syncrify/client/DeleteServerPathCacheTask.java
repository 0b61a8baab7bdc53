/*
 * Deletes the whole cache data folder for one server path, which sits under the cache directory
 * and the FolderCache's cache name.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.GenericUtils;
import java.io.File;

import com.velronia.crypto.FileUtils;

final class DeleteServerPathCacheTask implements Runnable {
	private FolderCache client;
	private final String serverPath;

	DeleteServerPathCacheTask(FolderCache client, String serverPath) {
		this.client = client;
		this.serverPath = serverPath;
	}

	@Override
	public final void run() {

		String baseDir = ClientConfig.getInstance().getCacheDirectory();
		// A null or blank configured cache directory falls back to the configuration folder, the
		// same choice getCacheFile makes.
		if (baseDir == null || baseDir.trim().length() == 0) {
			baseDir = ClientEnvironment.getInstance().getConfigFolder();
		}
		File dataDirectory = new File(baseDir + FileUtils.fileSeparator + client.getCacheName() + FileUtils.fileSeparator + serverPath);
		// If the folder is absent, nothing happens.
		if (dataDirectory.exists()) {
			GenericUtils.deleteFolder(dataDirectory);
		}
	}
}
