package com.velronia.syncrify.client;

import java.util.List;

/**
 * Receives the progress, counts and size figures of a difference report.
 */
public interface DiffReportCallback
{
	public void begin();
	
	public void setLabel( String label);

	public List getItems();
	
	public void setCount( int value );

	public void setTotal( int value );
	
	public void setSize( long value );
	
	public void setDone( long value );
	
	public void setRemaining( long value );
	
	public void setAvailable( long value );

	public void setLimit( long value );

	public void setIndex( int value );

	public void setDetail( String label );
}
