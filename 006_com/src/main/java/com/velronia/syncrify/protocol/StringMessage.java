package com.velronia.syncrify.protocol;

import com.velronia.common.error.CodedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StringMessage extends ProtocolMessage {

	private String value;
	
	public StringMessage(int jobNumber, long ts) {
		super(jobNumber, ts);
	}

	@Override
	protected final String getOptions() {
		return "";
	}

	public final String getValue() {
		return value;
	}

	public final int getProtocolNumber() {
		return 5;
	}
	
	@Override
	protected final void readBody(InputStream is) throws CodedException, IOException {
		value = readString(is);
	}

	@Override
	protected final void setOptions(String opts) {
	}
	
	@Override
	protected final void writeBody(OutputStream os) throws IOException {
		writeString(os, value);
	}


}
