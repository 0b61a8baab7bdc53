package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Message type 5: a text message from the server, under the session and timestamp of the header.
 */
public final class TimedRequest extends ProtocolHeader {

	private String message;

	public TimedRequest(int sessionId, long timestamp) {
		super(sessionId, timestamp);
	}

	@Override
	protected final String getExtraData() {
		return "";
	}

	@Override
	public final int getType() {
		return 5;
	}

	public final String getMessage() {
		return this.message;
	}

	@Override
	protected final void readBody(InputStream inputStream) throws VelroniaException, IOException {
		this.message = readString(inputStream);
	}

	@Override
	protected final void writeBody(OutputStream outputStream) throws IOException {
		writeString(outputStream, this.message);
	}
}
