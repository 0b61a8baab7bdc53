package com.velronia.syncrify.client;

import com.velronia.commons.util.DelimitedString;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.util.Hashtable;

public final class ActiveServerResolver {
	
	private static ActiveServerResolver instance = null;

	/**
	 * Key: Object 	Profile name<br>
	 * Value: Object - Integer (index of active server)
	 */
	private Hashtable cache = new Hashtable();


	private ActiveServerResolver(){}

	
	public static ActiveServerResolver getInstance(){
		if (instance == null)
			instance = new ActiveServerResolver();
		return instance;
	}

	
	public int findActiveServerIndex(ClientProfile profile) {
		
		// Step 1. Check if we have previously resolved it. If so, return cached.
		Object o = cache.get(profile.getProfileName());
		// Cached by profile name for the life of the process, so a server that later goes down is
		// not rechecked.
		if (o != null) {
			return ((Integer) o).intValue();
		}
					
		String serverUrl = profile.getServerUrl();
		DelimitedString str = new DelimitedString(serverUrl, ",");
		
		// Step 2. If only one, then we can safely assume that the server is available
		if (str.countTokens() <= 1) {
			cache.put(profile.getProfileName(), new Integer(0));			
			return 0;
		}
		
		// Step 3. Use the first server that answers; falls back to the first one if none does
		int activeServer = 0;
		for (int i=0; i < str.countTokens(); i++) {
			String aServerUrl = str.getToken(i).trim();
			// A request to the version operation is the probe; any IOException counts as the
			// server being unreachable.
			String urlPath = aServerUrl + "/app?operation=version";
			
			if (i > 0) {
				LoggingFW.log(20000, this, "Unable to connect to " + str.getToken(i - 1).trim() + ", trying: " + aServerUrl);
			}
		
			try {
				SyncHttpConnection c = new SyncHttpConnection();				
				c.sendRequest(urlPath);
				activeServer = i;
				break;
			} catch (IOException ioe) {
				// try the next server
			}
		}

		// When no server answers, index 0 is cached and returned.
		cache.put(profile.getProfileName(), new Integer(activeServer));					
		return activeServer;

	}

	
}
