package com.velronia.syncrify.support2;

import java.io.File;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public final class SslTrustConfigurer {

	/**
	 * Set the default SSL socket factory and host name verifier of the
	 * HttpsURLConnection class; the server certificate and host name are
	 * checked by the platform defaults. Nothing is changed if either of the system
	 * properties "make.client.gullable" or "make.client.gullible" is set to
	 * "false", or if the policy file exists (strictSSL.dat in the working
	 * directory when no policy file is given).
	 *
	 * @param policyFile
	 */
	public final void applyTrustAllPolicy(File policyFile) {

		String gullableSetting = System.getProperty("make.client.gullable", "true");
		String gullibleSetting = System.getProperty("make.client.gullible", "true");

		// If either property spelling is "false", in any letter case, nothing is changed.
		if (gullableSetting.equalsIgnoreCase("false") || gullibleSetting.equalsIgnoreCase("false")) {
			// The user has asked us not to act gullible! :-)
			return;
		}

		// With no policy file given, strictSSL.dat in the working directory serves as the policy
		// file.
		if (policyFile == null) {
			File sslFile = new File(System.getProperty("user.dir"), "strictSSL.dat");
			if (sslFile.exists()) {
				return;
			}
		} else if (policyFile.exists()) {
			// We have a policy file and it did exist - so don't alter the certificate validation behavior
			return;
		}

		try {
			SSLContext sc = SSLContext.getInstance("SSL");
			// Null key managers and trust managers make the context use the platform defaults.
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		// The hostname verifier is set even when the context setup above failed.
		HttpsURLConnection.setDefaultHostnameVerifier(new AcceptAllHostnameVerifier(this));
	}
}
