/*
 * Sends a single string, operation code 5; readPayload and writePayload handle only that string,
 * and getText returns what was read.
 */
package com.velronia.syncrify.protocol;


import com.velronia.commons.exception.VelroniaException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class TextMessage extends ProtocolMessage {
	private String text;
	
	public TextMessage(int jobNumber, long syncToken) {
		super(jobNumber, syncToken);
	}
	
	@Override
	protected final String getExtraInfo() {
		return "";
	}
	
	/**
	 * @return The text that was read
	 */
	public final String getText() {
		return this.text;
	}

	@Override
	public final int getOperationCode() {
		return 5;
	}

	@Override
	protected final void readPayload(final InputStream inStream) throws VelroniaException, IOException {
		// Nothing else is read, so the text makes up the whole payload.
		this.text = readString(inStream);
	}
	
	@Override
	protected final void setPayload(final String name) {
	}
	
	@Override
	protected final void writePayload(final OutputStream outStream) throws IOException {
		writeString(outStream, this.text);
	}
}
