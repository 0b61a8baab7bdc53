/*
 * Delegates every X509 trust decision to the platform's default trust manager, which each instance
 * looks up once when it is constructed. Client checks, server checks and accepted issuers are
 * forwarded unchanged, so any CertificateException comes from the platform manager.
 */
package com.velronia.syncrify.client;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class TrustAllCertificateManager implements X509TrustManager 
{		
	private final X509TrustManager platformTrustManager = loadPlatformTrustManager();

	public final void checkClientTrusted(X509Certificate[] chain,String authType) throws CertificateException {
		platformTrustManager.checkClientTrusted(chain, authType);
	}
	
	public final void checkServerTrusted(X509Certificate[] chain,String authType) throws CertificateException {
		platformTrustManager.checkServerTrusted(chain, authType);
	}
	
	public final X509Certificate[] getAcceptedIssuers() { 
		return platformTrustManager.getAcceptedIssuers();
	}

	private static X509TrustManager loadPlatformTrustManager() {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default trust store.
			factory.init((KeyStore) null);
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager)
					return (X509TrustManager) manager;
			}
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Unable to load the platform trust manager", e);
		}
		// Reached when the factory yields no X509 manager; the exception then escapes the field
		// initializer and fails construction.
		throw new IllegalStateException("No X509TrustManager available");
	}
}
