package com.velronia.syncrify.protocol;

import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.exception.VelroniaException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class represents the token used for synchronization. The token may carry
 * a protocol number as a prefix, in the form "p-token". A prefix of 2 or 3 is
 * stripped from the token and kept as the protocol number; otherwise the
 * protocol number is 1.
 * <p>
 * getOperationCode() always returns 1; the prefixed protocol number is
 * available from getProtocolNumber2().
 */
public final class SyncTokenMessage extends ProtocolMessage{
		
	private int			protocolNumber				= 0;	// 0 until parsed from the token's prefix
	private String		token;

	public SyncTokenMessage( int jobNumberFromURL, long syncToken ){
		super( jobNumberFromURL, syncToken );
	}

	/**
	 * Parses once and caches; later calls return the stored number. A prefix of 2 or 3 is removed
	 * from the token, so calling this twice must not strip again, which the cache guarantees.
	 */
	private int parseProtocolPrefix(){
		if( protocolNumber > 0 ){
			return protocolNumber;
		}
		
		// Only a single character before the dash counts as a prefix, e.g. "3-abc" gives 3 and
		// token "abc"; "12-abc" or a null token gives 1 and leaves the token as is.
		if( token != null && token.length() >= 2 && token.charAt( 1 ) == '-' ){
			try {
				// The whole token is passed here, not just its first character; if parsing fails
				// the protocol falls back to 1.
				int n	= GenericUtils.parseLeadingInt( token );
				if( n == 3 || n == 2 ){
					protocolNumber 	= n;
					token 			= token.substring( 2 ); 
				}else{
					protocolNumber	= 1;
				}
			} catch (VelroniaException e) {
				protocolNumber	= 1;
			}
		}else{
			protocolNumber	= 1;
		}
		return protocolNumber;
	}
	
	public final String getSyncToken(){
			
		/*
		 * Parse the prefix first, so that the token is not returned with
		 * its protocol prefix still attached.
		 */
		if( protocolNumber == 0 ) {
			parseProtocolPrefix();
		}
		return token;
	}

	@Override
	protected final String getExtraInfo(){
		return "";
	}

	/**
	 * Returns the protocol number taken from the token's prefix.
	 */
	public final int getProtocolNumber2(){
		// Parses lazily on first call, which may also strip the prefix from the token.
		if( protocolNumber == 0 ){
			return parseProtocolPrefix();
		}else{
			return protocolNumber;
		}
	}
	
	@Override
	public final int getOperationCode(){
		return 1;
	}
	
	@Override
	protected final void readPayload( InputStream inputStream ) throws VelroniaException, IOException{
		this.token	= readString( inputStream ); 
	}
	
	/**
	 * Sets the token prefixed with the given protocol number, as "protocolNumber-token".
	 */
	public final void setProtocolToken( int protocolNumber, String token ){
		// Does not reset protocolNumber, so a value parsed earlier stays cached for the new token.
		this.token		= protocolNumber + "-" + token;
	}
	
	@Override
	protected final void setPayload( String options ){ 
	}
	
	@Override
	protected final void writePayload( OutputStream outputStream ) throws IOException{
		writeString( outputStream, token );
	}
	
}
