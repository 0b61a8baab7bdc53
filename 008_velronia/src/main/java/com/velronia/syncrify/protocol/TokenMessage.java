package com.velronia.syncrify.protocol;


import com.velronia.common.error.CodedException;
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

	/**
	 * Sets the job and token fields directly instead of calling the two-argument constructor.
	 */
	public TokenMessage(int jobNumber, long syncToken) {
		super();
		this.jobNumber = jobNumber;
		this.syncToken = syncToken;
	}

	@Override
	protected final String getHeaderText() {
		return "";
	}

	@Override
	public final int getType() {
		// Type 33 carries only the token string, with no header text.
		return 33;
	}

	@Override
	protected final void readFields(InputStream in) throws CodedException, IOException {
		token = readString(in);
	}

	@Override
	protected final void readText(String s) {
	}

	public final void setToken(String token) {
		this.token = token;
	}

	@Override
	protected final void writeFields(OutputStream o) throws IOException {
		writeString(o, token);
	}

}
