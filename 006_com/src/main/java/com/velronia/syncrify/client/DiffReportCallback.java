/*
 * Callback through which a block comparison reports block size, block counts, delta size, times,
 * sizes and status, and hands back the non-matching blocks as a raw List; buildReport is its
 * assembly step.
 */
package com.velronia.syncrify.client;

import java.util.List;

public interface DiffReportCallback
{
	public void buildReport();
	
	public void setDetails( String label);

	public List getNonMatchingBlocks();
	
	public void setBlockSize( int value );

	public void setTotalBlocks( int value );
	
	public void setDeltaSize( long value );
	
	public void setClientTime( long value );
	
	public void setServerTime( long value );
	
	public void setClientSize( long value );

	public void setServerSize( long value );

	public void markTime( int value );

	public void setStatus( String label );
}
