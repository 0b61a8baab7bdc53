package com.velronia.syncrify.client;

import com.velronia.http.BaseHttpClient;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Add handling to the base HTTP client. When opening a connection, it resets the timer in the 
 * AppContext.
 */

 public final class SyncrifyHttpClient extends BaseHttpClient {

	
	/**
	 * Opens and returns a connection without setting read timeout
	 * @param url URL to connect to
	 */
	@Override
	public final HttpURLConnection openConnection2( String url, int connectTimeout ) throws IOException {
		// A read timeout of 0 here means no read timeout is applied.
		return openWithTimeout( url, connectTimeout, 0 );
	}
	
	/**
	 * Opens and returns a URL connection and resets the timer in AppContext
	 */
	public final HttpURLConnection openWithTimeout( String url, int connectTimeout, int readTimeout ) throws IOException {
		HttpURLConnection urlConn = super.openConnection2( url, connectTimeout );
		// Values of zero or below leave the connection's read timeout as it is.
		if ( readTimeout > 0 ) urlConn.setReadTimeout( readTimeout ); 
		// Every opened connection resets the AppContext timer.
		BackupStatus.getInstance().updateLastServerContact();
		return urlConn;
	}

	@Override
	protected final String getProxyHost() { return com.velronia.syncrify.common.ClientProfile.getInstance().getProxyHost(); }

	@Override
	protected final String getProxyPassword() { return com.velronia.syncrify.common.ClientProfile.getInstance().getProxyPassword(); }

	@Override
	protected final String getProxyUser() { return com.velronia.syncrify.common.ClientProfile.getInstance().getProxyUser(); }

}
