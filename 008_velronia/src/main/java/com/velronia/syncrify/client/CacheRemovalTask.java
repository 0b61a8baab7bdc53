/*
 * Deletes, on a background thread, one named folder inside a cache's directory under the client
 * cache folder. The client cache folder falls back to the client home directory, and nothing
 * happens when the target folder is absent.
 */
package com.velronia.syncrify.client;

import java.io.File;

import com.velronia.archive.CommonUtils;

/**
 * Background task that removes a cache folder
 */
final class CacheRemovalTask implements Runnable {

	private FolderCache cache;
	private final String folderName;
	
	CacheRemovalTask( FolderCache cache, String folderName ) {
		this.cache = cache;
		this.folderName = folderName;
	}
	
	@Override
	public final void run() {
		String clientCacheFolder = null;
		// A null cache folder, or one of only whitespace, counts as unset.
		if ( (clientCacheFolder = com.velronia.syncrify.common.ClientProfile.getInstance().getClientCacheFolder()) == null || clientCacheFolder.trim().length() == 0 ) {
			clientCacheFolder = ClientHome.getInstance().getHomeDir();
		}
		File cacheFolder = new File( clientCacheFolder + CommonUtils.FILE_SEPARATOR + cache.getCacheName() + CommonUtils.FILE_SEPARATOR + folderName );
		if ( cacheFolder.exists()) {
			CommonUtils.deleteRecursively( cacheFolder );
		}
	}

} // class
