package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

public final class SyncResponse extends ProtocolMessage {
	
	private int resultCode = 0;

	private int flags;
	private String message = "";
	private long length;
	private com.velronia.commons.synamerge.ChecksumBlock[] blocks;

	@Override
	protected final String getExtraInfo() {
		return "";
	}

	public SyncResponse(int encrypt, long connectionType) {
		super(encrypt, connectionType);
	}

	// Message type of this response
	@Override
	public final int getOperationCode() {
		// Type 3 identifies this message as a response on the wire.
		return 3;
	}

	public final int getResultCode() {
		return resultCode;
	}

	/** The block size of the checksum blocks. */
	public final int getFlags() {
		return flags;
	}

	/** The length of the file on the server. */
	public final long getLength() {
		return length;
	}

	/** The text of the response: the md5 of the file on the server. */
	public final String getMessage() {
		return message;
	}

	/** The checksum blocks of the file on the server, read with result code 3. */
	public final com.velronia.commons.synamerge.ChecksumBlock[] getBlocks() {
		return blocks;
	}

	@Override
	public final void writeStatus(OutputStream oStream, int code, String msg) {
	}

	@Override
	public final void process(HttpServletRequest request, InputStream is,
			OutputStream os) {
	}

	@Override
	protected final void readPayload(InputStream is) throws VelroniaException, IOException {
		// The read order must match writePayload: resultCode, flags, length, then message.
		this.resultCode = ProtocolMessage.readInt(is);
		this.flags = ProtocolMessage.readInt(is);
		this.length = ProtocolMessage.readLong(is);
		this.message = ProtocolMessage.readString(is, 1048576);

		// Result code 3 is followed by the checksum blocks of the file on the server.
		if ( getResultCode() == 3){
			com.velronia.commons.synamerge.ChecksumUtils checksum = new com.velronia.commons.synamerge.ChecksumUtils();
			blocks = checksum.readChecksums (is);
		}
	}

	/**
	 * Set extra bit flags on the response
	 * @param f
	 */
	public final void setFlags(int f) {
		flags = f;
	}

	public final void setLength(long length) {
		this.length = length;
	}
	
	@Override
	protected final void setPayload(String payload1) {
	}
	
	/**
	 * Sets the message text of this response
	 */
	public final void setMessage (String statusMessage){
		this.message = statusMessage;
	}
	
	/**
	 * Sets the result code on the server response
	 * @param rc
	 */
	public final void setResultCode(int rc) {
		this.resultCode = rc;
	}

	/**
	 * Writes the payload portion of this message to the OutputStream.  
	 * @param oStream Client's OutputStream
	 */
	@Override
	protected final void writePayload(OutputStream oStream) throws IOException {
		
		// Any change to this order must also be made in readPayload.
		writeInt(oStream, resultCode);
		writeInt(oStream, flags);
		writeLong(oStream, length);
		writeString(oStream, message);
		
	}

}
