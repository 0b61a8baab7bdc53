package com.velronia.syncrify.client;

/**
 * Constants shared by the client's windows and caches.
 */
public final class ClientConstants {

	/** Shown in the version column for the current file, which has no version number. */
	public static final String NO_VERSION = "Current";

	/** Name of the MD5 cache file kept in each backed up folder (the profile file extension). */
	public static final String md5CacheFileName = System.getProperty("profile.name.ext", ".syncrify");

	private ClientConstants() {
	}
}
