/*
 * Installs a process-wide HttpsURLConnection socket factory built from an SSL context with default
 * managers.
 */
package com.velronia.syncrify.backupsupport;

import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public final class TrustAllSslSetup {
	public final void install() {
		try {
			SSLContext context;
			(context = SSLContext.getInstance("SSL")).init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		// Runs even if context setup failed, and it wraps the verifier that is current at this
		// moment.
		AcceptAllHostnames verifier;
		HttpsURLConnection.setDefaultHostnameVerifier(verifier = new AcceptAllHostnames(this));
	}
}
