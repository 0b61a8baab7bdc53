package com.velronia.commons.net;

import java.io.InputStream;
import java.io.OutputStreamWriter;

/**
 * The input stream and writer of one HTTP connection of an HttpClient.
 */
final class ConnectionStreams {
	InputStream inputStream;
	OutputStreamWriter writer;

	ConnectionStreams(HttpClient client) {
	}

	InputStream getInputStream() {
		return inputStream;
	}

	OutputStreamWriter getWriter() {
		return writer;
	}
}
