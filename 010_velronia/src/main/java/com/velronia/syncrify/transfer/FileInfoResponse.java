/*
 * Holds the server's answer to a file-information request: the last-modified time, length and MD5
 * signature of one file. The server fills it through the setters and parseFileNumber, then
 * writeBody sends the two longs followed by the string. readBody reads them back in the same order
 * so the receiver can use the getters. It has no payload, and handle and writeResponse do nothing,
 * so it only travels as a reply.
 */
package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

final public class FileInfoResponse extends ProtocolMessage {
	
	/**
	 * Set from File.lastModified on the server; it stays 0 when the file does not exist.
	 */
	private			long			lastModified;
	private			long			length;
	/**
	 * Holds either a computed MD5, the marker "NO_MD5_REQUIRED", or null when no file was found.
	 */
	private 		String  		md5Signature;
        
	// ------------------------------------------------------------------------------------------------------------------
	public FileInfoResponse(int jobNumber, long timestamp) {
		this.jobNumber	= jobNumber;
		this.timestamp	= timestamp;
	}

	// ------------------------------------------------------------------------------------------------------------------
	@Override
    public final int getProtocolId() {
		// 21 pairs with FileInfoRequest's 20.
		return 21;
	}

	// ------------------------------------------------------------------------------------------------------------------
	@Override
    protected final String getPayload() {
		return "";
	}
	
	// ------------------------------------------------------------------------------------------------------------------
	@Override
	protected final void setPayload (String payload) {
		// Do nothing, there is no payload;
	}
	
	// ------------------------------------------------------------------------------------------------------------------
	@Override
    public final void writeResponse(OutputStream outputStream, int versionsToKeep, String remoteUserId) {
		// Do nothing, there is no body;
	}
	
	// ------------------------------------------------------------------------------------------------------------------
	@Override
	public final void handle(HttpServletRequest req, InputStream inputStream, OutputStream outputStream) {
		// Do nothing
	}
	
	// ------------------------------------------------------------------------------------------------------------------
	@Override
    protected final void readBody(InputStream inputStream) throws VelroniaException, IOException {
		// The read order must match writeBody: lastModified, then length, then the signature
		// string.
		lastModified		= readLong(inputStream);
		length				= readLong(inputStream);		
		md5Signature 		= readString(inputStream);
	}
	
	// ------------------------------------------------------------------------------------------------------------------
	public final void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
	
	// ------------------------------------------------------------------------------------------------------------------
	public final void setLength(long length) {
		this.length = length;
	}

	// ------------------------------------------------------------------------------------------------------------------
	public final void parseFileNumber(String md5Signature) {
		// Stores the given string unchanged as the MD5 signature.
		this.md5Signature = md5Signature;
	}

	// ------------------------------------------------------------------------------------------------------------------
	public final long getLastModified() {
		return lastModified;
	}

	// ------------------------------------------------------------------------------------------------------------------
	public final long getLength() {
		return length;
	}

	// ------------------------------------------------------------------------------------------------------------------
	public final String getMd5Signature() {
		return md5Signature;
	}

	// ------------------------------------------------------------------------------------------------------------------
	@Override
    protected final void writeBody(OutputStream outputStream) {
		writeLong(outputStream, lastModified);
		writeLong(outputStream, length);
		// A null signature is written as an empty string, so writeString always receives a
		// non-null value.
		writeString(outputStream, md5Signature == null ? "" : md5Signature);
	}
	
}// Class ends
