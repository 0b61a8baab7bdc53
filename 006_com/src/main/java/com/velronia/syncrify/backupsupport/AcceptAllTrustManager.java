package com.velronia.syncrify.backupsupport;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager whose check methods return without throwing for any chain and whose
 * getAcceptedIssuers returns null.
 */
final class AcceptAllTrustManager implements X509TrustManager {
	public final void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	public final void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	public final X509Certificate[] getAcceptedIssuers() {
		return null;
	}
}
