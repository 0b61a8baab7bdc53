package app.crypt;

import java.util.Hashtable;

/**
 * Use this class to register open Tokens in a log-friendly way.
 * Each registration records its creation time under a generated key.
 */
public final class TokenRegistry {

	private Hashtable<String, TokenEntry> trackers;

	private static TokenRegistry instance = null;
	private TokenRegistry() {
		// Hashtable synchronizes each put and remove, but getInstance itself is not synchronized.
		trackers = new Hashtable<String, TokenEntry>(599);
	}

	public static TokenRegistry getInstance() {
		// Lazy creation without locking: two threads calling together can each build an instance.
		if (instance == null)
			instance = new TokenRegistry();
		return instance;
	}

	/**
	 * Registers a token with this registry.
	 * <p>
	 * The returned key is built from the registration time and a random number.
	 *
	 * @param token A token to be registered
	 * @param includeStackTrace not used
	 * @return a key that identifies this registration, or an empty string for a null token
	 */
	public final String register(String token, boolean includeStackTrace) {
		// The token itself is never stored; only its registration time is kept under the returned
		// key.
		if (token == null) return "";

		TokenEntry oneTracker = new TokenEntry();
		oneTracker.createdAt = System.currentTimeMillis();
		// The key is "<millis>-<random>", e.g. "1700000000000-4217". Two registrations in the same
		// millisecond with the same random number share a key, and the second replaces the first.
		String trackerKey = oneTracker.createdAt + "-" + ClientUtils.randomInt(0, 100000);
		this.trackers.put(trackerKey,  oneTracker);
		return trackerKey;

	}

	/**
	 * Unregisters the provided string. After this call, this registry won't track
	 * this token any more.
	 *<p>
	 * In order to avoid memory loss due to forgotten open files, callers
	 * should call this method when their tracked file is closed.
	 *
	 * @param key The unique key that identifies the files
	 */
	public final void unregister(String key) {
		if (key == null) return;
		// Unknown or already removed keys are ignored.
		this.trackers.remove(key);
	}

	/**
	 * Inner structure to this class which holds the creation time of a registration.
	 */
	final class TokenEntry {
		// information used only to track token
		private long createdAt;

	}


}
