package com.velronia.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;

/**
 * One request of a BaseHttpClient: the open connection, the writer of the request body and the
 * stream of the response.
 */
public final class HttpExchange {
	final BaseHttpClient client;
	HttpURLConnection connection;
	InputStream inputStream;
	OutputStreamWriter writer;

	HttpExchange(BaseHttpClient client) {
		this.client = client;
	}

	public final HttpURLConnection getConnection() {
		return connection;
	}

	public final InputStream getInputStream() {
		return inputStream;
	}

	public final OutputStreamWriter getWriter() {
		return writer;
	}

	/**
	 * Closes the response stream and the request writer.
	 */
	public final void close() throws IOException {
		try {
			inputStream.close();
		} finally {
			writer.close();
		}
	}
}
