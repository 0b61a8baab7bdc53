/*
 * Accepts a hostname only if HttpsURLConnection's current default verifier accepts it, and rejects
 * it when no default exists.
 */
package com.velronia.syncrify.client;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * <p>Check hostnames for SSL connections with the platform's default verifier.</p>
*/
final class AcceptAllHostnameVerifier implements HostnameVerifier 
{
	public final boolean verify(String hostname, SSLSession session) 
	{
		final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		// Rejecting here prevents endless recursion when this class is installed as the default.
		if (platformVerifier == null || platformVerifier instanceof AcceptAllHostnameVerifier)
			return false;
		return platformVerifier.verify(hostname, session);
	}
}
