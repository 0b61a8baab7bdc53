/*
 * Server file status line with at least four '|' tokens, the first being a result code kept for
 * getStatus; time, size and path come from the inherited parseLine.
 */
package com.velronia.syncrify.client;

import errors.SyncException;
import com.velronia.archive.TokenList;

public final class RemoteFileStatus extends FileStatus {

	private String result;

	public RemoteFileStatus( String line ) throws SyncException {
		TokenList list = new TokenList( line, "|" );
		
		if ( list.size() < 4 ) throw new SyncException( "Invalid file status line encountered. " + line );
		
		result = list.getValue( 0 );
		parseLine( list.joinFrom( 0 ));
	}

	public final String getStatus() { return result; }
	
}
