package app.crypt;

import java.io.File;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import logging.Logger;

/**
 * Sets the SSL client side to be gullible and accept everything
 */
public final class SslTrustConfigurer{
	/*
	 * Can turn off SSL trust override by placing a 'strictSSL.dat' file
	 * in the working dir (or the given file), or by setting the system property 
	 * 'make.client.gullible' or 'make.client.gullable' to false
	 */
	public final void trustAllSslCertificates(File strictSslFile) {
		// Either property set to false keeps the default SSL behaviour, and this is checked before
		// the file.
		String sys2 = System.getProperty("make.client.gullable", "true");
		String sys3 = System.getProperty("make.client.gullible", "true");
		if (sys2.equalsIgnoreCase("false") || sys3.equalsIgnoreCase("false")) { 
			return; 
		}

		// Without a file argument, the presence of strictSSL.dat in the working directory decides.
		if (strictSslFile == null) {
			File usePlain = new File(System.getProperty("user.dir"), "strictSSL.dat");
			if (usePlain.exists()) {
				return;
			}
		} else {
			if (strictSslFile.exists()) {
				// don't alter the default SSL behavior
				return;
			}
		}

		// not going to be using strict SSL
		try { 
			TrustManager[] trustAllCerts = new TrustManager[] {new TrustAllCertificatesManager() };

			// Install the all-trusting trust manager
			try {
				// If this fails, only the message is printed, and the hostname verifier and the
				// flag below are still set.
				SSLContext sc = SSLContext.getInstance("SSL");
				sc.init(null, trustAllCerts, new SecureRandom());
				// These defaults are process-wide and apply to HttpsURLConnection instances
				// created afterwards.
				HttpsURLConnection.setDefaultSSLSocketFactory(
						sc.getSocketFactory());
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
			// Create all-trusting verifier when connecting to https
			HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
				public final boolean verify(String urlHostName, SSLSession session) {
					return true;
				}
			});

			// flags that untrusted certificates are now allowed
			System.setProperty("untrusted.ssl.certs.are.allowed", "true");

		} catch (Throwable t){
			Logger.log(Logger.ERROR, this, "Unable to trust SSL clients with self-signed certs. " + 
					t.getMessage() );
		}
	}
}
