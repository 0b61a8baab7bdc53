package com.velronia.syncrify.client;

import java.io.IOException;
import java.util.Hashtable;

import util.Tokenizer;
import com.velronia.logging.Logger2;

/**
 * Singleton that remembers which of the servers listed in a profile
 * is used by that profile.
 *
 */
public final class PreferredHostSelector {
	
	// Instance variables
	private static PreferredHostSelector instance = null;
	/**
	 * Maps a profile name to its chosen server index. A Hashtable makes each single call
	 * synchronized.
	 */
	private Hashtable<String, Integer> serverIndexes;
	
	private PreferredHostSelector() {
		
		serverIndexes = new Hashtable<String, Integer>();
	}
	
	public static PreferredHostSelector getInstance() {
		
		if (instance == null) {
			
			instance = new PreferredHostSelector();
		}
		
		return instance;
	}
	
	/**
	 * Results are cached per profile name for the life of the process, even when no server
	 * responded.
	 */
	public final int selectHost(ClientProfile profile) {
		
		int preferredHostIndex = 0;
		
		// If we already worked out which server we will use for this profile, retrieve the same index
		Integer value = serverIndexes.get(profile.getProfileName());
		if (value != null) {
			
			return value.intValue();
		}
		
		// This code will be used the first time we find which server to use for this profile
		Tokenizer st = new Tokenizer(profile.getServerUrl(), ",");
		
		// If there is just one server listed in the profile, no need to search any further
		if (st.countTokens() <= 1) {
		
			serverIndexes.put(profile.getProfileName(), preferredHostIndex);	// Add for future reference
			
			return preferredHostIndex;
		}

		// The first server to answer a version request wins. If none answer, index 0 is kept.
		for (int i = 0; i < st.countTokens(); i++) {
			
			// Assume that each of these URLs are a full syncrify path like "http://localhost:9001/syncrify"
			String url = st.getToken(i).trim() + "/app?operation=version";
			
			// If more than one server is listed, we send a simple version request to each
			// server in turn. The first server that responds is used as our target
			if (i > 0) {
				
				// Logged before each attempt after the first, so it names the previous server that
				// failed.
				Logger2.log(Logger2.INFO, this, "Unable to connect to " + st.getToken(i-1).trim() + ", trying: " + st.getToken(i).trim());
			}
			try {	

				// Only IOException moves on to the next server. Other exceptions leave this
				// method.
				new HttpPoster().fetch(url);
				preferredHostIndex = i;
				break;
			} catch (IOException e) {}
		}
		
		serverIndexes.put(profile.getProfileName(), preferredHostIndex);	// Add for future reference
		return preferredHostIndex;
	}
}
