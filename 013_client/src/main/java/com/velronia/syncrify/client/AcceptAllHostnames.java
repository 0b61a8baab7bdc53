/*
 * Checks an HTTPS host name against its session by handing both to the platform's default host
 * name verifier, which is captured once when the class loads.
 */
package com.velronia.syncrify.client;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

final class AcceptAllHostnames implements HostnameVerifier {
   private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

   public final boolean verify(String hostname, SSLSession session) {
      return PLATFORM_VERIFIER.verify(hostname, session);
   }
}
