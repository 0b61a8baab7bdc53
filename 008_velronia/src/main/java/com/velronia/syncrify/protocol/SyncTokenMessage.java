package com.velronia.syncrify.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.velronia.common.error.ArchiveException;
import com.velronia.crypto.FileUtils;

/**
 * Generic message that carries a sync token, optionally prefixed with a
 * token type.
 */
public final class SyncTokenMessage extends ProtocolMessage {

	private String token;
	private int tokenType = 0;

	public SyncTokenMessage(int jobId, long syncToken) {
		super(jobId, syncToken);
	}

	/*
	 * Parses the type prefix of the token. For types 2 and 3 the prefix is
	 * stripped from the token; anything else is type 1.
	 */
	private int parseTokenType() {
		if (tokenType > 0) return this.tokenType;

		// Only a single-character prefix followed by '-' is recognised. For example, "2-abc"
		// becomes type 2 with token "abc", while "5-abc" is type 1 and keeps its prefix.
		if (token != null && token.length() >= 2 && token.charAt(1) == '-') {
			int type;
			try {
				type = FileUtils.parseTokenType(token);
				if (type == 3 || type == 2) {
					this.tokenType = type;
					this.token = token.substring(2);
				} else {
					this.tokenType = 1;
				}
			} catch (ArchiveException ex) {
				this.tokenType = 1;
			}
		} else {
			this.tokenType = 1;
		}
		return this.tokenType;
	}

	/**
	 * Return the sync token
	 */
	public String getToken() {
		// The prefix is stripped lazily, so the token is only returned without its type prefix
		// after parsing.
		if (this.tokenType == 0) {
			parseTokenType();
		}
		return this.token;
	}

	@Override
	protected final String getRequestName() {
		return "";
	}

	/**
	 * Returns the type of this sync token.
	 */
	public int getTokenType() {
		if (this.tokenType == 0) {
			return parseTokenType();
		}
		return this.tokenType;
	}

	@Override
	public final int getRequestType() {
		return 1;
	}

	@Override
	protected final void readFrom(InputStream inputStream) throws ArchiveException, IOException {
		this.token = readString(inputStream);
	}

	/**
	 * Sets a typed token in the form "type-token".
	 * 
	 * @param type
	 *            One of the token types
	 */
	public void setTypedToken(int type, String token) {
		// The token is stored with its prefix. getToken strips it only for types 2 and 3.
		this.token = type + "-" + token;
	}

	@Override
	protected final void setSource(String source) {
	}

	@Override
	protected final void writeTo(OutputStream outputStream) throws IOException {
		writeString(outputStream, this.token);
	}
}
