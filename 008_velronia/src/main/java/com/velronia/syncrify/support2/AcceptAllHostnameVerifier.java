/*
 * Hostname verifier that forwards each check to the HttpsURLConnection default verifier captured
 * when it is constructed.
 */
package com.velronia.syncrify.support2;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

final class AcceptAllHostnameVerifier implements HostnameVerifier {
	private final HostnameVerifier previousVerifier;

	AcceptAllHostnameVerifier(SslTrustConfigurer owner) {
		// Read before SslTrustConfigurer installs this object as the default, so the captured
		// verifier is never this object itself.
		previousVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
	}

	@Override
	public final boolean verify(String hostname, SSLSession session) {
		// With no captured verifier, every host is rejected.
		return previousVerifier != null && previousVerifier.verify(hostname, session);
	}
}
