package com.velronia.syncrify.protocol;

import com.velronia.common.error.CodedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Message carrying a timestamp and a chunk count.
 */
public final class ProgressMessage extends ProtocolMessage{
		
	private long		timestamp2;
	private int			chunkCount;
	
	public ProgressMessage( int jobNumberFromURL, long timestamp ){
		super( jobNumberFromURL, timestamp );
	}

	@Override
	protected final String getOptions(){
		return "";
	}
	
	@Override
	public final int getProtocolNumber(){
		return 24;
	}
	
	@Override
	protected final void readBody( InputStream inputStream ) throws CodedException, IOException{
		// The order must match writeBody: timestamp, then chunk count.
		this.timestamp2		= readLong( inputStream );
		this.chunkCount		= readInt( inputStream );
	}
	
	@Override
	protected final void setOptions( String options ){ 
	}
	
	public final void setTimestamp2( long timestamp2 ){
		this.timestamp2 = timestamp2;
	}

	@Override
	protected final void writeBody( OutputStream outputStream ) throws IOException{
		writeLong( outputStream, timestamp2 );
		writeInt( outputStream, chunkCount );
	}
	
	public final void setChunkCount( int chunkCount ){
		this.chunkCount = chunkCount;
	}
	
}
