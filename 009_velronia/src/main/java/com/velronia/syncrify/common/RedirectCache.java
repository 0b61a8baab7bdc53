package com.velronia.syncrify.common;

import java.util.Hashtable;
import java.util.Map;

/**
 * Remembers, for the life of the process, the root URL that a server's root redirects to, so that
 * VersionProbe asks the server only once per root.
 */
public final class RedirectCache {

	private static RedirectCache instance = null;

	/** Original root URL to redirected root URL */
	private final Map<String, String> cache = new Hashtable<String, String>();

	private RedirectCache() {
	}

	public static synchronized RedirectCache getInstance() {
		if (instance == null) {
			instance = new RedirectCache();
		}
		return instance;
	}

	public final Map<String, String> getCache() {
		return cache;
	}
}
