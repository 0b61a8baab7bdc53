package com.velronia.syncrify.support2;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Both check methods return without throwing, so any certificate chain passes them.
 */
final class AcceptAllTrustManager implements X509TrustManager {
	@Override
	public final X509Certificate[] getAcceptedIssuers() {
		// Returns null, not an empty array.
		return null;
	}
	@Override
	public final void checkClientTrusted(X509Certificate[] certs, String authType) {
		// Do nothing. Just pretend that all is okay!
	}
	@Override
	public final void checkServerTrusted(X509Certificate[] certs, String authType) {
		// Do nothing. Just pretend that all is okay!
	}
}
