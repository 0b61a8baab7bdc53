/*
 * A short message, operation code 21, holding a file's timestamp and size as two longs followed by
 * its path as a string, read and written in that order.
 */
package com.velronia.syncrify.protocol;


import com.velronia.commons.exception.VelroniaException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A quick message carrying a file's timestamp, size and path.
 */
public final class FileTimestamp extends ProtocolMessage {
	private String path;
	private long timestamp;
	private long size;
	
	public FileTimestamp(int jobNumber, long syncToken) {
		// Assigns the inherited job number and sync token fields directly in the body of the
		// constructor.
		this.jobNumber = jobNumber;
		this.syncToken = syncToken;
	}
	
	public final long getTimestamp() {
		return this.timestamp;
	}
	
	public final long getSize() {
		return this.size;
	}
	
	@Override protected final String getExtraInfo() {
		return "";
	}

	@Override public final int getOperationCode() {
		return 21;
	}

	@Override protected final void readPayload(final InputStream inStream) throws VelroniaException, IOException {
		this.timestamp = readLong(inStream);
		this.size = readLong(inStream);
		this.path = readString(inStream);
	}

	@Override protected final void setPayload(final String name) {
	}

	@Override protected final void writePayload(final OutputStream outStream) throws IOException {
		writeLong(outStream, this.timestamp);
		writeLong(outStream, this.size);
		// A null path is written as an empty string, so writeString is never given null and the
		// path field is always present on the stream.
		writeString(outStream, (this.path==null?"":this.path));
	}
}
