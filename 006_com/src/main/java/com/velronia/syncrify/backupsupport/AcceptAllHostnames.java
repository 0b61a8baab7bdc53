/*
 * Checks hostnames by delegating to the default verifier captured at construction, unwrapping a
 * previously installed instance so wrappers never nest; with no delegate, verify returns false.
 */
package com.velronia.syncrify.backupsupport;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

final class AcceptAllHostnames implements HostnameVerifier {
	private final HostnameVerifier platformVerifier;

	AcceptAllHostnames(TrustAllSslSetup setup) {
		HostnameVerifier current = HttpsURLConnection.getDefaultHostnameVerifier();
		if (current instanceof AcceptAllHostnames) {
			current = ((AcceptAllHostnames) current).platformVerifier;
		}
		platformVerifier = current;
	}

	public final boolean verify(String hostname, SSLSession session) {
		return platformVerifier != null && platformVerifier.verify(hostname, session);
	}
}
