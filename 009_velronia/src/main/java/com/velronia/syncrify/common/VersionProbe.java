package com.velronia.syncrify.common;

import com.velronia.commons.net.HttpClient;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * HTTP client that takes its proxy settings and retry delay from ClientProfile and rewrites URLs
 * of one domain to the host they redirect to.
 */
public final class VersionProbe extends HttpClient {

	/**
	 * <p>
	 * Opens a connection through {@link #openConnectionWithRetry(String, int, int)} without changing the read timeout.
	 * </p>
	 * @param url URL that the connection needs to be opened for
	 * @param socketTimeout After how many milliseconds is socket timed out?
	 * @throws IOException
	 */
	@Override
	public final HttpURLConnection openConnection2(final String url, final int socketTimeout) throws IOException {
		return openConnectionWithRetry(url, socketTimeout, 0);
	}

	/**
	 * <p>
	 * Opens an HTTP connection. If supported, retry mechanism is applied too. Use this method when you're sure that
	 * the method is a GET call that can guarantee idem-potency.
	 * </p>
	 * 
	 * @param url URL to connect to
	 * @param socketTimeout After how many milliseconds is socket timed out?
	 * @param retryMilliSeconds Read timeout in milliseconds; 0 or less keeps the default
	 * @return {@link HttpURLConnection} object. Close it when you're done.
	 * @throws IOException
	 */
	public final HttpURLConnection openConnectionWithRetry(final String url, final int socketTimeout, final
	int retryMilliSeconds) throws
			IOException {
		HttpURLConnection httpURLConnection = null;

		try {
			httpURLConnection = super.openConnection2(url, socketTimeout);
			// Without a retry delay the connection is left unconnected, and connection errors
			// appear on first use.
			if (ClientProfile.getInstance().getSleepTimeBeforeRetrying() > 0) {
				// Connect right away so that connection errors surface here and can be retried.
				httpURLConnection.connect();
			}
		} catch (IOException e) {
			// There is only one retry. Its failure propagates, and the retried connection is not
			// connected here. The delay is read again, so it can differ from the value checked
			// above.
			int getSleepTimeBeforeRetrying = ClientProfile.getInstance().getSleepTimeBeforeRetrying();
			boolean attemptRetry = getSleepTimeBeforeRetrying > 0;
			if (getSleepTimeBeforeRetrying <= 0) {
				attemptRetry = false;
			} else {
				LoggingFW.log(LoggingFW.INFO, this, "Sleeping for " + getSleepTimeBeforeRetrying + " ms. SleepTimeBeforeRetrying is set to " + getSleepTimeBeforeRetrying);
				GenericUtils.sleep(getSleepTimeBeforeRetrying);
			}

			if (attemptRetry) {
				httpURLConnection = super.openConnection2(url, socketTimeout);
			} else {
				throw e;
			}
		}
		if (retryMilliSeconds > 0) {
			httpURLConnection.setReadTimeout(retryMilliSeconds);
		}
		// Counts only connections that are returned, not failed attempts.
		ConnectionCounter.getInstance().increment();
		return httpURLConnection;
	}

	/**
	 * Fetches the version text that a server's version page answers.
	 *
	 * @param url URL of the version page
	 * @return the answer, trimmed, or null when the server answered nothing
	 * @throws IOException when the server can't be reached
	 */
	public final String fetchVersion(final String url) throws IOException {
		String answer = post(url).trim();
		return answer.length() == 0 ? null : answer;
	}

	/**
	 * Throws IOException when the URL can't be reached or answers with an HTTP error.
	 */
	public final void check(final String url) throws IOException {
		post(url);
	}

	/**
	 * <p>
	 * Sends an HTTP GET on port 80, or over TLS on port 443 for an https URL, and returns the value
	 * of the Location header, or an empty string.
	 * </p>
	 * 
	 * @param host
	 * @param page
	 * @param secure true for an https URL: the host's certificate is checked as an https connection checks it
	 */
	private static String fetchRedirectLocation(final String host, String page, final boolean secure) {
		// HTTP/1.0 on the original scheme's default port. Errors are printed and give an empty
		// string, never null.
		String redirectLocation = "";
		try {
			Socket clientSocket;
			if (secure) {
				SSLSocket sslSocket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(host, 443);
				SSLParameters sslParameters = sslSocket.getSSLParameters();
				sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
				sslSocket.setSSLParameters(sslParameters);
				clientSocket = sslSocket;
			} else {
				clientSocket = new Socket(host, 80);
			}
			PrintStream os = new PrintStream(clientSocket.getOutputStream());
			BufferedReader is = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));

			// An empty or root path requests "/app", and rewriteUrl strips that suffix again.
			if ((page == null) || page.isEmpty() || page.equals("/")) {
				page = "/app";
			}
			os.print("GET " + page + " HTTP/1.0\r\n");
			os.print("Host: " + host + "\r\n");
			os.print("\r\n");
			os.flush();

			List headers = new ArrayList();
			String fieldLine = null;
			while ((fieldLine = is.readLine()) != null) {
				headers.add(fieldLine);
				// A blank line ends the headers, and the body is never read.
				if (fieldLine.trim().length() == 0) {
					break;
				}
				// 9 is the length of "location:". The match ignores case, and with several
				// Location headers the last one wins.
				if (fieldLine.toLowerCase().startsWith("location:")) {
					redirectLocation = fieldLine.substring(9).trim();
				}
			}
			is.close();
			clientSocket.close();
		} catch (IOException e) {
			System.out.println("IOException:" + e);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Error! " + e);
		}
		return redirectLocation;
	}

	@Override
	protected final String getProxyHost() {
		return ClientProfile.getInstance().getProxyHost();
	}

	@Override
	protected final String getProxyPassword() {
		return ClientProfile.getInstance().getProxyPassword();
	}

	@Override
	protected final String getProxyUser() {
		return ClientProfile.getInstance().getProxyUser();
	}

	/**
	 * <p>
	 * Rewrites URLs of the expected domain to the location the server redirects to. Redirected roots are cached.
	 * </p>
	 *
	 * @param original
	 * @return Redirected URL if it can be redirected. Otherwise, return the original URL.
	 */
	@Override
	public final String rewriteUrl(final String original) {
		try {
			URL myUrl = new URL(original);
			String host = myUrl.getHost();
			if (!host.toLowerCase().endsWith("backupvendor.example")) {
				return original;
			}
			String path = myUrl.getFile();
			String rootUrl = original;
			if (path != null && !path.isEmpty()) {
				if (path.equals("/")) {
					rootUrl = original.substring(0, original.length() - 1);
				} else {
					rootUrl = original.substring(0, original.indexOf(path));
				}
			}

			// Cached roots are reused without contacting the server. Only roots found by the path
			// search below are cached.
			if (RedirectCache.getInstance().getCache().containsKey(rootUrl)) {
				String ret = RedirectCache.getInstance().getCache().get(rootUrl) + path;
				if (LoggingFW.isDebugEnabled("HttpPostAndGetToServer")) {
					LoggingFW.log(LoggingFW.DEBUG, "HttpPostAndGetToServer", "Cache: Org: " + original + ", cached: " + ret);
				}
				return ret;
			} else {
				if (myUrl.getRef() != null) {
					path = path + "#" + myUrl.getRef();
				}
				String redirected = fetchRedirectLocation(host, path, "https".equalsIgnoreCase(myUrl.getProtocol()));
				if (redirected == null) {
					return original;
				}
				if (redirected.toLowerCase().endsWith("synamanstale.htm")) {
					return original;
				}
				if (original.endsWith(host)) {
					// Strip the trailing "/app" that is requested for an empty path.
					return redirected.substring(0, (redirected.length() - 4));
				} else if (original.endsWith(host + "/")) {
					// Strip the trailing "app" that is requested for the "/" path.
					return redirected.substring(0, (redirected.length() - 3));
				}
				// The redirect must contain the requested path; the text before its first
				// occurrence becomes the cached root.
				int index = redirected.indexOf(path);
				if (index == -1) {
					return original;
				}

				String redirectedRoot = redirected.substring(0, index);
				RedirectCache.getInstance().getCache().put(rootUrl, redirectedRoot);
				return redirected;
			}
		} catch (MalformedURLException e) {
			return original;
		}
	}
}
