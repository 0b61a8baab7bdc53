/*
 * Checks certificate chains by passing each call to the platform's default X509 trust manager,
 * which is looked up again from a TrustManagerFactory on every call. If that lookup fails,
 * getAcceptedIssuers returns an empty array. The two check methods instead let the
 * CertificateException propagate, which rejects the chain.
 */
package com.velronia.syncrify.client;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class TrustAllManager implements X509TrustManager {
   public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      platformTrustManager().checkClientTrusted(chain, authType);
   }

   public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      platformTrustManager().checkServerTrusted(chain, authType);
   }

   public final X509Certificate[] getAcceptedIssuers() {
      try {
         return platformTrustManager().getAcceptedIssuers();
      } catch (CertificateException e) {
         return new X509Certificate[0];
      }
   }

   /**
    * A null KeyStore makes the factory use the platform's default trust store. The first
    * X509TrustManager it returns is used, and a factory error is wrapped in a
    * CertificateException.
    */
   private static X509TrustManager platformTrustManager() throws CertificateException {
      try {
         TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
         factory.init((KeyStore) null);
         for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
               return (X509TrustManager) manager;
            }
         }
      } catch (GeneralSecurityException e) {
         throw new CertificateException(e);
      }
      throw new CertificateException("No X509 trust manager available");
   }
}
