/*
 * Message with operation code 12 that carries a protocol number, a long size, a token and a name
 * for one file. The sender fills them through the setters before writePayload runs, and the
 * receiver gets them back from readPayload.
 */
package com.velronia.syncrify.protocol;


import com.velronia.commons.exception.VelroniaException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>
 * Carries the protocol number, size, token and name of a file for which data
 * is being sent.
 * </p>
 */
public final class TransferInfo extends ProtocolMessage {

	private int protocolNumber;

	private String name;

	private long size = 0;

	private String token;
	
	public TransferInfo( int jobNumber) {
		super( jobNumber, 0L);
	}

	@Override
	protected final String getExtraInfo() {
		return "";
	}

	@Override
	public final int getOperationCode() {
		return 12;
	}

	@Override
	protected final void readPayload( InputStream in) throws VelroniaException, IOException {
		protocolNumber = readInt( in);
		size = readLong( in);	
		token = readString( in);
		name = readString( in);	
	}

	@Override
	protected final void setPayload( String s) {
		// NOOP
	}

	public final void setProtocolNumber( int protocolNumber) {
		this.protocolNumber = protocolNumber;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final void setSize(long size) {
		this.size = size;
	}
	
	public final void setToken( String token){
		this.token = token;
	}

	@Override
	protected final void writePayload( OutputStream out) throws IOException {
		// The order int, long, string, string must match readPayload exactly, since the stream
		// carries no field tags. Swapping token and name here would put each value into the
		// other's field on the receiving side.
		writeInt( out, protocolNumber);
		writeLong( out, size);
		writeString( out, token);
		writeString( out, name);
	}

}
