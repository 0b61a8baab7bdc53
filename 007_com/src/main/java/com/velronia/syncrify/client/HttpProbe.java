package com.velronia.syncrify.client;

import com.velronia.http.HttpClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Short HTTP exchanges of the client with its server: form posts and plain fetches, each with an
 * optional read timeout in milliseconds (0 waits without limit).
 */
public final class HttpProbe extends HttpClient {

	private int readTimeout = 0;

	@Override
	public HttpURLConnection openConnection2(String url, int type) throws IOException {
		HttpURLConnection connection = super.openConnection2(url, type);
		connection.setReadTimeout(readTimeout);
		return connection;
	}

	public String get(String url) throws IOException {
		readTimeout = 0;
		return fetchText(url);
	}

	public String post(String url, Map<String, String> args) throws IOException {
		readTimeout = 0;
		return postFormText(url, args);
	}

	public String post(String url, Map<String, String> args, String charset) throws IOException {
		readTimeout = 0;
		return postFormWithCharset(url, args, charset);
	}

	public String post(String url, Map<String, String> args, String charset, int timeout) throws IOException {
		readTimeout = timeout;
		return postFormWithCharset(url, args, charset);
	}

	/** Same as post with a charset and timeout. */
	public String send(String url, Map<String, String> args, String charset, int timeout) throws IOException {
		return post(url, args, charset, timeout);
	}

	public byte[] postForBytes(String url, Map<String, String> args, int timeout) throws IOException {
		readTimeout = timeout;
		return postFormBytes(url, args);
	}

	/** Throws IOException when the URL can't be reached or answers with an HTTP error. */
	public void checkUrl(String url) throws IOException {
		readTimeout = 15000;
		postFormBytes(url, new HashMap<String, String>());
	}
}
