package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.synamerge.RsyncDelta;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * This message is sent by the server to pass on the signature of a file to the client.
 * Its handling methods do nothing.
 * 
 */

public final class SignatureRequest extends ProtocolMessage {

	private long size;
	private long lastModified;
	private int blockSize;
	
	/**
	 * Constructor
	 * @param syncToken
	 */
	public SignatureRequest(final int jobNumber, final long syncToken) {
		super(jobNumber, syncToken);
	}

	/**
	 * @see com.velronia.syncrify.transfer.ProtocolMessage#getPayload()
	 */
	@Override
	protected final String getPayload() {
		return "";
	}

	/**
	 * @see com.velronia.syncrify.transfer.ProtocolMessage#getProtocolId()
	 */
	@Override
	public final int getProtocolId() {
		return 19;
	}

	/**
	 * Does nothing
	 * @see com.velronia.syncrify.transfer.ProtocolMessage#writeResponse(java.io.OutputStream, int,
	 *      java.lang.String)
	 */
	@Override
	public final void writeResponse(final OutputStream os, final int status, final String thr) {
		// This request does not need to pick-up partial data
	}

	/**
	 * Does nothing
	 * @see com.velronia.syncrify.transfer.ProtocolMessage#handle(HttpServletRequest, InputStream, OutputStream)
	 */
	@Override
	public final void handle(final HttpServletRequest hsr, final InputStream is, final OutputStream os) {
	}

	/**
	 * Reads the block size, the size and the last modified time, followed by the checksums.
	 * @see com.velronia.syncrify.transfer.ProtocolMessage#readBody(InputStream)
	 */
	@Override
	protected final void readBody(final InputStream is) throws VelroniaException, IOException {
		
		// Note the order in which the arguments are being handled
		this.blockSize = readInt(is);
		// Order is int block size, long size, long time, which matches writeBody.
		this.size = readLong(is);
		this.lastModified = readLong(is);
		
		RsyncDelta x = new RsyncDelta();
		// The checksums are read to move the stream past them. They are not kept in this message.
		x.readChecksums(is);
	}

	/**
	 * Does nothing.
	 * @param thr A thread name
	 */
	@Override
	protected final void setPayload(final String thr) {
	}

	/**
	 * Set the block size
	 * @param blockSize The block size in bytes
	 */
	public final void setBlockSize(final int blockSize) {
		this.blockSize = blockSize;
	}
	
	/**
	 * Set the size of the file on the server
	 * @param size The size in bytes, a long variable
	 */
	public final void setSize(final long size) {
		this.size = size;
	}
		
	/**
	 * Set the last modified time
	 * @param lmd The last modified time in milliseconds
	 */
	public final void setLastModified(final long lmd) {
		this.lastModified = lmd;
	}

	/**
	 * @see com.velronia.syncrify.transfer.ProtocolMessage#writeBody(java.io.OutputStream)
	 */
	@Override
	protected final void writeBody(final OutputStream os) {
		// Only the header fields are written here. The sender writes the checksums right after, as
		// FileSyncRequest does.
		writeInt(os, blockSize);
		writeLong(os, size);
		writeLong(os, lastModified);
	}
	
}
