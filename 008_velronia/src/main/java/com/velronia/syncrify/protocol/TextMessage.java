package com.velronia.syncrify.protocol;


import com.velronia.common.error.CodedException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class TextMessage extends ProtocolMessage {
	private String text;
	
	public TextMessage(int jobNumber, long syncToken) {
		super(jobNumber, syncToken);
	}
	
	@Override
	protected final String getLogPrefix() {
		return "";
	}
	
	/**
	 * @return The text that was read
	 */
	public final String getText() {
		return this.text;
	}

	@Override
	public final int getMessageType() {
		return 5;
	}

	@Override
	protected final void readFields(final InputStream inStream) throws CodedException, IOException {
		this.text = readString(inStream);
	}
	
	@Override
	protected final void setName(final String name) {
	}
	
	@Override
	protected final void writeFields(final OutputStream outStream) throws IOException {
		writeString(outStream, this.text);
	}
}
