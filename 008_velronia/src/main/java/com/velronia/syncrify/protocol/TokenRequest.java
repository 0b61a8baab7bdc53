package com.velronia.syncrify.protocol;


import com.velronia.commons.exception.VelroniaException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Exchanges a token and an entry count under operation code 24.
 */
public final class TokenRequest extends ProtocolMessage {

	/**
	 * Constructor
	 * 
	 * @param jobId
	 */
	public TokenRequest ( int jobId, long syncToken ) {
		super ( jobId, syncToken );
	}
	
	/**
	 * Used for logging purposes
	 */
	@Override
	protected final String getExtraInfo () {
		return "";
	}
	
	@Override
	public final int getOperationCode () {
		return 24;
	}
	
	@Override
	protected final void readPayload ( InputStream in ) throws VelroniaException, IOException {
		// Token then count must match the order in writePayload.
		token = readLong ( in );
		count	= readInt ( in );
	}
	
	@Override
	protected final void setPayload ( String source ) {
		// Not implemented yet
	}
	
	/**
	 * Sets the token for the token request
	 * 
	 * @param token
	 */
	public final void setToken ( long token ) {
		this.token = token;
	}

	/**
	 * Sets the count of entries allowed to be received by the client
	 * 
	 * @param count
	 */
	public final void setCount ( int count ) {
		// Limits how many entries the client may receive for this token.
		this.count = count;
	}

	@Override
	protected final void writePayload ( OutputStream out ) throws IOException {
		writeLong ( out, token );
		writeInt ( out, count );
	}

	private long token;
	private int count;
}
