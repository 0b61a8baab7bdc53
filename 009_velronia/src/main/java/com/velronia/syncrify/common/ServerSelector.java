/*
 * Picks, for each profile, which of its comma-separated server URLs to use by probing them in
 * order. The chosen index is kept in a per-profile cache held by one lazily created instance.
 */
package com.velronia.syncrify.common;

import com.velronia.commons.util.TokenList;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.util.Hashtable;

public final class ServerSelector {

	private static ServerSelector instance = null;
	
	/** Caches the index of the selected server for each key. */
	private Hashtable versionCache = new Hashtable();
	
	private ServerSelector(){
		
	}
	public static ServerSelector getInstance(){
		if( instance == null ){
			instance = new ServerSelector();
		}
		return instance;
	}
	
	/** Returns the index of the first server that answers a version request, or 0 if none does. */
	public final int selectServer( FileSuffixes fileSuffixes){
		
		// A cached answer, including the fallback 0, is returned without probing again for as long
		// as the instance lives.
		final Integer vse = (Integer)versionCache.get( fileSuffixes.getProfileName() ); 
		if( vse != null ){
			return (vse.intValue());
		}
		
		int idx = 0;
		int selected = 0;
		final TokenList tokenList = new TokenList( fileSuffixes.getServerUrl(), "," );
		// With one URL, or none, index 0 is cached without any probe.
		if( tokenList.size() <= 1 ){
			versionCache.put( fileSuffixes.getProfileName(), 0 );
			return 0;
		}
		while( idx < tokenList.size() ){
			final String host = tokenList.getToken( idx ).trim();
			final String url = host + "/app?operation=version";
			
			if( idx > 0 ){
				LoggingFW.log( LoggingFW.INFO, this, "Unable to connect to " + tokenList.getToken( idx - 1 ).trim() + ", trying: " + host );
			}
			try{
				new VersionProbe().check( url );
				selected = idx;
				break;
			} catch( IOException exio ){
			}
			idx++;
		}
		versionCache.put( fileSuffixes.getProfileName(), selected );
		return selected;
	}
}
