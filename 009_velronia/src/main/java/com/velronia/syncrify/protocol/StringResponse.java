package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * This class holds the string response received from the server. This class
 * is meant to hold a message of limited length and we don't consider it
 * suitable for transfering large boyd of text.
 *
 */
public final class StringResponse extends ProtocolMessage {
	
	private String text;

	public StringResponse(int jobNumber, long syncToken) {
		super(jobNumber, syncToken);
	}

	@Override
	protected final String getExtraInfo() {
		return "";
	}

	@Override
	public final int getOperationCode() {
		return 5;
	}

	@Override
	public final void writeStatus(OutputStream os, int status, String message) {
		// Server side won't send back any status, so we don't need code for
		// it.
		throw new RuntimeException("This class does not expect partial data");
	}

	/**
	 * This message is sent only as a reply, for example by AsyncPollingResponse while a job is
	 * paused, so it has nothing to process.
	 */
	@Override
	public final void process(HttpServletRequest httpReq, InputStream is,
			OutputStream os) {
		
	}

	@Override
	protected final void readPayload(InputStream is) throws VelroniaException, IOException {
		// Reads are capped at 1024*1024, in keeping with the limited length stated for this
		// message.
		text = readString(is, 1024*1024);
	}

	@Override
	protected final void setPayload(String prop) {
	}
	
	/**
	 * Sets the text passed in the argument as the text to send
	 * 
	 * @param message
	 */
	public final void setMessage(String message) {
		text = message;
	}

	/**
	 * Returns the text that was received.
	 */
	public final String getMessage() {
		return text;
	}
	
	/**
	 * Write the text to the stream.
	 */
	@Override
	protected final void writePayload (OutputStream os) throws IOException {
		writeString(os, text);
	}
}
