package com.velronia.syncrify.client;

import com.velronia.commons.net.BaseHttpConnection;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * HTTP connection that takes its settings from the client configuration and
 * notifies the connection monitor whenever a connection is opened.
 */
public final class SyncHttpConnection extends BaseHttpConnection {

	@Override
	public final HttpURLConnection openConnection(String urlPath, int requestType) throws IOException {	
		HttpURLConnection httpCon  = super.openConnection(urlPath, requestType);
		// Every opened connection is reported to the connection monitor as activity.
		ConnectionMonitor.getInstance().markActivity();
		return httpCon;
	}

	
	@Override
	protected final String getApplicationName() { return ClientConfig.getInstance().getApplicationName(); }
	@Override
	protected final String getProxyHost() { return ClientConfig.getInstance().getProxyHost(); }
	@Override
	protected final String getProxyPort() { return ClientConfig.getInstance().getProxyPort(); }

}
