/*
 * Carries a long timestamp and an int chunk count under operation code 24. The sender sets both
 * through setters and writePayload writes them, and readPayload reads them back in the same order.
 * No extra info is sent, and setPayload ignores its options.
 */
package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Message carrying a timestamp and a chunk count.
 */
public final class ProgressMessage extends ProtocolMessage{
		
	/**
	 * Both values stay 0 until a setter or readPayload assigns them.
	 */
	private long		timestamp2;
	private int			chunkCount;
	
	public ProgressMessage( int jobNumberFromURL, long syncToken ){
		super( jobNumberFromURL, syncToken );
	}

	@Override
	protected final String getExtraInfo(){
		return "";
	}
	
	@Override
	public final int getOperationCode(){
		return 24;
	}
	
	@Override
	protected final void readPayload( InputStream inputStream ) throws VelroniaException, IOException{
		// The order must match writePayload: timestamp, then chunk count.
		this.timestamp2		= readLong( inputStream );
		this.chunkCount		= readInt( inputStream );
	}
	
	@Override
	protected final void setPayload( String options ){ 
	}
	
	public final void setTimestamp2( long timestamp2 ){
		this.timestamp2 = timestamp2;
	}

	@Override
	protected final void writePayload( OutputStream outputStream ) throws IOException{
		writeLong( outputStream, timestamp2 );
		writeInt( outputStream, chunkCount );
	}
	
	public final void setChunkCount( int chunkCount ){
		this.chunkCount = chunkCount;
	}
	
}
