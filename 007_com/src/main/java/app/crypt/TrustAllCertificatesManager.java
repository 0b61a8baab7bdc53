/*
 * An X509 trust manager whose checks never throw, so every client and server certificate chain is
 * accepted; SslTrustConfigurer installs it.
 */
package app.crypt;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * accessed through SslTrustConfigurer
 */
final class TrustAllCertificatesManager implements X509TrustManager {
	public final void checkClientTrusted(X509Certificate[] cert, String authType) throws CertificateException { }
	public final void checkServerTrusted(X509Certificate[] cert, String authType) throws CertificateException { }
	public final X509Certificate[] getAcceptedIssuers() { return null;	}
}
