package com.velronia.syncrify.client;

import java.io.IOException;
import java.util.Hashtable;

import app.crypt.TokenList;
import logging.Logger;

public final class ServerSelector {

	/** This is a singleton instance **/
	private static ServerSelector instance = null;
	/** Cache of the preferred server index per profile name **/
	private Hashtable<String, Integer> serverIndexCache = new Hashtable<String, Integer>();
	
	private ServerSelector(){
	}

	/**
	 * Lazy creation without synchronization; two threads calling at once can each build an
	 * instance and their caches diverge.
	 */
	public static ServerSelector getInstance() {
		if (instance == null) instance = new ServerSelector();
		return instance;
	}
			
	/**
	 * A profile may list multiple servers. This method tries each of them in order until one of them responds. The index of that server URL is returned and cached for the profile. If none of them are working, a default of zero is returned.
	 * 
	 * @param profile Profile to check
	 * @return Integer -- index of the server that responded properly.
	 */
	public final int getPreferredHostIndex(ClientProfile profile) {
		// Check if the cache has a value for the profile
		Integer index = serverIndexCache.get( profile.getProfileName());
		// Once cached, the index is reused for the profile name for the life of the process, even
		// if that server later stops answering.
		if( index != null ) return index.intValue();
		
		// Token string has multiple server URLs. Need to check if at least one works.
		index = new Integer(0);
		final TokenList tokens = new TokenList(profile.getServerUrl(), ",");
		// With a single URL nothing is probed and index zero is cached.
		if( tokens.count() <= 1 ){
			serverIndexCache.put( profile.getProfileName(), index);
			return index;
		}		
		for(int i = 0; i < tokens.count(); i++ ){
			String targetBaseUrl = tokens.getToken(i).trim();
			String targetUrl = targetBaseUrl + "/app?operation=version";
			// Logs the previous URL as failed before each retry.
			if( i > 0 ) Logger.log(Logger.INFO, this, "Unable to connect to " + tokens.getToken(i - 1).trim() + ", trying: " + targetBaseUrl );
			try{
				new HttpProbe().checkUrl(targetUrl);
				index = i;
				break;
			}catch (IOException e) {
				continue;
			}			
		}
		// When no server answers, index stays zero, so the first URL is cached as preferred.
		serverIndexCache.put( profile.getProfileName(), index);
		return index.intValue();
	}
}
