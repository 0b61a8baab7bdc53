package com.velronia.syncrify.client;

import com.velronia.logging.Logger2;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * <p><code>SsCacheManager</code> contacts the server and obtains the list of cached file paths
 * (the server side cache, hence the name ssCache).</p>
 */
public final class SsCacheManager {

	private long lastAccessTime = 0;
	// 0 = not fetched, 1 = error, 2 = no caching, 3 = valid, 4 = nothing to send, 5 = ignore please
	private int state = 0;
	/**
	 * Paths accumulate across calls to parseCacheData and are never cleared here, so a second
	 * updateCache adds to the set left by the first.
	 */
	private Set<String> cachedPaths = new HashSet<String>();

	private String remoteServer = null;
	private String uid = null;
	private String password = null;
	private String profileName = null;
	private String tlf = null;
	
	/**
	 * Returns true if the server answered with IGNORE_PLEASE.
	 * 
	 * @return true if the server answered with IGNORE_PLEASE.
	 */
	public final boolean isIgnorePlease () {
		if ( state == 5 ) return true;
		return false;
	}

	/**
	 * Sends a fetchSSCFL request to the server and returns its response, or null on an I/O error.
	 * The last access time is sent only when <code>justUpdateLastAccess</code> is set and the time is known.
	 */
	private String fetchCacheData (String remoteServer, String uid, String pwd, String profileName, String tlf, boolean justUpdateLastAccess, String profileType) {
		// The instance is discarded; buildOperationUrl is called statically on the next line.
		new ServerClient();
		String surl = ServerClient.buildOperationUrl (remoteServer, "fetchSSCFL");

		try {
			Map<String, String> parameters = new HashMap<String, String> ();

			parameters.put("uid", uid);
			parameters.put("pwd", pwd);
			parameters.put("pn", profileName);
			parameters.put("pType", profileType);
			parameters.put("tlf", tlf);
			parameters.put("cid", ClientConfig.getInstance().getClientId());

			// The last access time is sent only on an update call and only once a "LAT: " header
			// has set it above zero.
			if ( justUpdateLastAccess && lastAccessTime > 0 ) parameters.put("lat", "" + lastAccessTime);
			HttpPoster t = new HttpPoster();
			return t.post (surl, parameters, "UTF-8");
		}catch (IOException e) {
			Logger2.log(Logger2.ERROR, this, "Unable to fetch ssCache. " + e.getMessage());
		}
		return null;
	}

	public final void updateCache(String remoteServer, String uid, String pwd, String profileName, String tlf, String profileType) {
		this.remoteServer = remoteServer;
		this.uid = uid;
		this.password = pwd;
		this.profileName = profileName;
		this.tlf = tlf;		

		// Caches the connection details first so updateLastAccess can later repeat the request
		// without arguments.
		String cacheData = fetchCacheData (remoteServer, uid, pwd, profileName, tlf, false, profileType);

		if ( cacheData == null ) {
			state = 1;
			return;
		}
		// Prefix checks run in this order; a response matching none of them, or a null-free
		// "NO_CACHING", ends in state 2.
		if ( cacheData.startsWith("SUCCESS") ) {
			state = 3;
			// Parsing may set state back to 1 if the body cannot be read or the LAT value is not a
			// number.
			parseCacheData (cacheData);
			return;
		}
		if ( cacheData.startsWith("NOTHING_TO_SEND") ) {
			state = 4;
			parseCacheData (cacheData);
			return;
		}
		if ( cacheData.startsWith("IGNORE_PLEASE") ) {
			state = 5;
			parseCacheData (cacheData);
			return;
		}
		if ( cacheData.startsWith("NO_CACHING") ) {
			// Same outcome as any other unrecognised response
		}
		// Any unrecognised response, including NO_CACHING, means no caching (state 2).
		state = 2;
		return;
	}

	public final Iterator<String> getCachedPaths () {
		return cachedPaths.iterator();
	}

	/**
	 * Returns the state code of the last cache request.
	 * 
	 * @return the state code of the last cache request
	 */
	public final int getState () {
		return state;
	}

	public final boolean hasCachedPaths () {
		// Paths count only when the last request succeeded with state 3; paths parsed under states
		// 4 or 5 are ignored here.
		if ( state == 3 && cachedPaths.size() > 0 ) return true;
		return false;
	}

	public final boolean isNothingToSend () {
		if ( state == 4 ) return true;
		return false;
	}

	/** 
	 * This method parses the cacheData. Lines before the first blank line form the header,
	 * where a "LAT: " line carries the last access time. Every later line is a cached path.
	 * @param data response returned by the server
	 */
	private void parseCacheData (String data) {
		LineNumberReader lnr = new LineNumberReader (new StringReader (data));
		String s;
		boolean includeNow = false;

		try {
			while ( (s = lnr.readLine() ) != null ) {
				// Only the first blank line switches to path mode; later blank lines are added as
				// empty paths after trimming.
				if ( !includeNow && s.trim().length() == 0 ) {
					// Start adding
					includeNow = true;
					continue;
				}
				
				if ( !includeNow && s.startsWith("LAT: ")){
					// For example "LAT: 1700" sets lastAccessTime to 1700; a non-numeric value
					// jumps to the NumberFormatException handler.
					lastAccessTime = Long.parseLong( s.substring(5));
				}

				if ( includeNow ) cachedPaths.add(s.trim());
			}
		}catch (IOException ioe) {
			Logger2.log(Logger2.ERROR, this, "Unable to read SSCache data. Will ignore the cache. " + ioe.getMessage());
			state = 1;
			return;
		}catch(NumberFormatException nfe ) {
			Logger2.log(Logger2.ERROR, this, "Unable to read LAT from SSCache data. Will ignore the cache. " + nfe.getMessage());
			// Paths already added before the failure stay in the set.
			state = 1;
		}
	}

	public final void updateLastAccess(String profileType) {
		// Skips the call when the server said no caching; the other states still send the update.
		if ( state == 2 ) return;
		if ( lastAccessTime == 0 ) {
			Logger2.log(Logger2.ERROR, this, "Wanted to update last access time for SSCache but it is 0. Skipping update.");
			return;
		}
		fetchCacheData (remoteServer, uid, password, profileName, tlf, true, profileType);
	}

}
