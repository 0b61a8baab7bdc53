/*
 * Carries a file's signature, operation code 19: an int count, a long file size, a long last
 * modified date and an array of checksum blocks. readPayload reads all four in that order, with
 * the blocks parsed by ChecksumUtils from the rest of the stream, while writePayload writes the
 * count, size and date.
 */
package com.velronia.syncrify.protocol;


import com.velronia.commons.exception.VelroniaException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds the signature of a file: a count, the size of the file, its last
 * modified date and the signatures of its blocks.
 */
public final class FileSignature extends ProtocolMessage {
	private int count;
	private long fileSize;
	private long lastModified;
	private com.velronia.commons.synamerge.ChecksumBlock[] blocks;
	
	public FileSignature(int jobNumber, long syncToken) {
		super(jobNumber, syncToken);
	}

	public final com.velronia.commons.synamerge.ChecksumBlock[] getBlocks() {
		return this.blocks;
	}
	
	public final int getCount() {
		return this.count;
	}
	
	public final long getFileSize() {
		return this.fileSize;
	}
	
	@Override protected final String getExtraInfo() {
		return "";
	}
	
	public final long getLastModified() {
		return this.lastModified;
	}
	
	@Override public final int getOperationCode() {
		return 19;
	}
	
	@Override protected final void readPayload(InputStream inStream) throws VelroniaException, IOException {
		this.count = readInt(inStream);  
		this.fileSize = readLong(inStream);
		this.lastModified = readLong(inStream);
		// A new ChecksumUtils is created for each message, and getBlocks hands out the resulting
		// array itself rather than a copy.
		this.blocks = new com.velronia.commons.synamerge.ChecksumUtils().readChecksums(inStream);
	}
	
	@Override protected final void setPayload(final String name) {
	}
	
	@Override protected final void writePayload(final OutputStream outStream) throws IOException {
		writeInt(outStream, this.count);
		writeLong(outStream, this.fileSize);
		writeLong(outStream, this.lastModified);
	}
}
