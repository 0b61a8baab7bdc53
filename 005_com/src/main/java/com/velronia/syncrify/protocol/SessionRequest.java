package com.velronia.syncrify.protocol;

import com.velronia.common.error.CodedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Message type 12: the status of one entry of the session - a count, the last modification time,
 * the checksum and the name of the file or folder. It carries no timestamp.
 */
public final class SessionRequest extends ProtocolHeader {

	private int count;

	private long lastModified = 0;

	private String checksum;

	private String name;

	public SessionRequest(int sessionId) {
		super(sessionId, 0);
	}

	@Override
	protected final String getExtraData() {
		return "";
	}

	@Override
	public final int getType() {
		return 12;
	}

	@Override
	protected final void readBody(InputStream inputStream) throws CodedException, IOException {
		this.count = readInt(inputStream);
		this.lastModified = readLong(inputStream);
		this.checksum = readString(inputStream);
		this.name = readString(inputStream);
	}

	@Override
	protected final void writeBody(OutputStream outputStream) throws IOException {
		writeInt(outputStream, this.count);
		writeLong(outputStream, this.lastModified);
		writeString(outputStream, this.checksum);
		writeString(outputStream, this.name);
	}
}
