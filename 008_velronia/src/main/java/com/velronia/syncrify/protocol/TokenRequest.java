package com.velronia.syncrify.protocol;


import com.velronia.common.error.CodedException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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
	protected final String getRequestName () {
		return "";
	}
	
	@Override
	public final int getRequestType () {
		return 24;
	}
	
	@Override
	protected final void readFrom ( InputStream in ) throws CodedException, IOException {
		token = readLong ( in );
		count	= readInt ( in );
	}
	
	@Override
	protected final void setSource ( String source ) {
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
		this.count = count;
	}

	@Override
	protected final void writeTo ( OutputStream out ) throws IOException {
		writeLong ( out, token );
		writeInt ( out, count );
	}

	private long token;
	private int count;
}
