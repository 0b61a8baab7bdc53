/*
 * Message with operation code 33 whose payload is a single string, the token; writePayload sends
 * it, readPayload reads it back in the same one-field form, and header text passed to setPayload
 * is ignored.
 */
package com.velronia.syncrify.protocol;


import com.velronia.commons.exception.VelroniaException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>
 * Carries a single token string.
 * </p>
 */
public final class TokenMessage extends ProtocolMessage {

	private String token;

	public TokenMessage(int jobNumber, long syncToken) {
		// Uses the no-argument super constructor and then sets jobNumber and syncToken directly on
		// the inherited fields.
		super();
		this.jobNumber = jobNumber;
		this.syncToken = syncToken;
	}

	@Override
	protected final String getExtraInfo() {
		return "";
	}

	@Override
	public final int getOperationCode() {
		return 33;
	}

	@Override
	protected final void readPayload(InputStream in) throws VelroniaException, IOException {
		token = readString(in);
	}

	@Override
	protected final void setPayload(String s) {
	}

	public final void setToken(String token) {
		this.token = token;
	}

	@Override
	protected final void writePayload(OutputStream o) throws IOException {
		writeString(o, token);
	}

}
