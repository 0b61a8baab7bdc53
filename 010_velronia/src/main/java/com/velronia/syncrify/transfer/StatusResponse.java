/*
 * Protocol message 1 carrying a single status string, built by setStatus, written by writeBody and
 * read back by readBody; handle does nothing and writeResponse throws, so it serves only as a
 * reply.
 */
package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

public final class StatusResponse extends ProtocolMessage {

	/**
	 * Format: the error code, a dash and the error message.
	 */
	private String message;


	public StatusResponse(int jobNumber, long version) {
		super(jobNumber, version);
	}

	@Override
	protected final String getPayload() {
		return "";
	}

	@Override
	public final int getProtocolId() {
		return 1;
	}

	@Override
	public final void writeResponse(OutputStream out, int fileNumber, String relativePath) {
		// Partial-data writes are not supported; any caller gets a RuntimeException.
		throw new RuntimeException("This class does not expect partial data");
	}

	@Override
	public final void handle(HttpServletRequest req, InputStream is, OutputStream os) {
	}

	@Override
	protected final void readBody(InputStream is) throws VelroniaException, IOException {
		this.message = readString(is);
	}
	
	public final void setStatus(int errorCode, String errorMessage) {
		// Code 2 with message "Failed" yields "2-Failed"; the leading empty string turns the int
		// into text.
		this.message = "" + errorCode + "-" + errorMessage;
	}

	@Override
	protected final void setPayload(String payload) {
	}

	@Override
	protected final void writeBody(OutputStream os) {
		writeString(os, message);
	}

}
