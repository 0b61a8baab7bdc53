/*
 * Carries one string value, written and read as a byte length followed by UTF-16 bytes. Its
 * operation code 5 matches the number createMessage maps to StringMessage.
 */
package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StringMessage extends ProtocolMessage {

	private String value;
	
	public StringMessage(int jobNumber, long ts) {
		super(jobNumber, ts);
	}

	@Override
	protected final String getExtraInfo() {
		return "";
	}

	public final String getValue() {
		return value;
	}

	public final int getOperationCode() {
		return 5;
	}
	
	@Override
	protected final void readPayload(InputStream is) throws VelroniaException, IOException {
		value = readString(is);
	}

	/**
	 * Header options are ignored; only the payload string is used.
	 */
	@Override
	protected final void setPayload(String opts) {
	}
	
	@Override
	protected final void writePayload(OutputStream os) throws IOException {
		writeString(os, value);
	}


}
