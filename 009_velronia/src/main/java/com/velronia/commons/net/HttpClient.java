package com.velronia.commons.net;

import com.velronia.crypto.Base64Codec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Simple HTTP client that opens connections, optionally through an authenticating
 * proxy, and posts requests, returning the response as text.
 */

public class HttpClient {

	/**
	 * Opens a connection to the given URL.
	 * 
	 * @param url		URL to connect to; it is passed through {@link #rewriteUrl(String)} first
	 * @param method	1 for a binary post, 2 for a form post; other values set no content type
	 * @return the configured connection
	 * @throws IOException
	 */
	public HttpURLConnection openConnection2(String url, int method) throws IOException {
		url = rewriteUrl(url);
		URL target = new URL(url);
		HttpURLConnection ulc = (HttpURLConnection) target.openConnection();
		String proxyHost = getProxyHost();
		// Proxy credentials are sent only when http.proxyHost is non-blank and both user and
		// password are non-empty.
		if (proxyHost != null &&  proxyHost.trim().length() > 0) {
			String PROXY_CLIENT_USER = getProxyUser();
			String PROXY_CLIENT_PWD = getProxyPassword();
			if (PROXY_CLIENT_USER.length() > 0 && PROXY_CLIENT_PWD.length() > 0) {
			      // Set the appropriate header fields in the request header.
				  String clientpassword = PROXY_CLIENT_USER + ":" + PROXY_CLIENT_PWD;
				  // Basic scheme: "user:password" Base64-encoded, with bytes taken in the platform
				  // default charset.
				  String encodedPassword = new String(Base64Codec.encode(new String(clientpassword).getBytes()));
			      ulc.setRequestProperty("Proxy-Authorization",  "Basic " + encodedPassword);	
			}
		}
		ulc.setDoInput(true);
		// Output is enabled so callers can send a request body, which makes HttpURLConnection send
		// a POST.
		ulc.setDoOutput(true);
		ulc.setUseCaches(false);
		ulc.setDefaultUseCaches(false);
		if (method == 1) {
			ulc.setRequestProperty("Content-Type", "application/octet-stream");
		} else if (method == 2) {
			ulc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
		}

		// The user agent is overridden only when the system property is non-empty.
		String ua = System.getProperty("velronia.http.user.agent", "");
		if(ua.length() > 0) {
			ulc.setRequestProperty("user-agent",  ua);
		}
		return ulc;
	}
	
	/**
	 * @return the proxy host from the "http.proxyHost" system property, or an empty string
	 */
	protected String getProxyHost() {
		return System.getProperty("http.proxyHost", "");
	}

	/**
	 * @return the proxy password, or an empty string
	 */
	protected String getProxyPassword() {
		return System.getProperty("velronia.http.proxy.pwd", "");
	}
	
	/**
	 * @return the proxy user name, or an empty string
	 */
	protected String getProxyUser() {
		return System.getProperty("velronia.http.proxy.user", "");
	}
	
	/**
	 * This method can be used to programmatically rewrite the URL that is specified when 
	 * establishing the HHTP connection for the post/put call. By default, it doesn't do anything.
	 * However, subclasses can introduce their own implementation of how the URL is reformatted.
	 * 
	 * @param url		URL to be rewritten
	 */
	protected String rewriteUrl(String url) {
		return url;
	}
		
	/**
	 * Simple post call
	 * 
	 * @param resource
	 * @return the response body, with lines ending in CRLF
	 * @throws IOException
	 */
	public final String post(String resource) throws IOException {
		String ret = "";
		// 3: no content type is set on the request
		HttpURLConnection connection = openConnection2(resource, 3);
		// Nothing is written to this writer, so the POST goes out with an empty body before the
		// response is read.
		OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
		ret = reactOnStreams(connection.getInputStream(), writer);
		return ret;
	}

	
	/**
	 * 
	 * @param iStreamToQuote
	 * @param oStreamToReact
	 * @throws IOException
	 */
	private String reactOnStreams(InputStream iStreamToQuote, OutputStreamWriter oStreamToReact) throws IOException {
		ConnectionStreams streamz = new ConnectionStreams(this);
		streamz.inputStream = iStreamToQuote;
		streamz.writer = oStreamToReact;
		return getContent(streamz);
	}

	/**
	 * Function that takes in the connection input/output streams and returns the responding
	 * content as text. Both streams are closed afterwards.
	 * 
	 * @param connectionStream
	 * @return the response body, with lines ending in CRLF
	 * @throws IOException 
	 */
	private String getContent(ConnectionStreams connectionStream) throws IOException {
		// The reader decodes with the platform default charset.
		StringBuffer response = new StringBuffer(4096);
		BufferedReader reader = new BufferedReader(new InputStreamReader(connectionStream.getInputStream()));
		String line;
		while ((line = reader.readLine()) != null) {
			// readLine() strips the line terminators and each line gets CRLF. A body "ok\n" or
			// "ok" both return "ok\r\n".
			response.append(line).append("\r\n");
		}
		// Both connection streams are closed here, so the caller must not reuse them.
		connectionStream.getInputStream().close();
		connectionStream.getWriter().close();
		reader.close();
		return response.toString();
	}

}
