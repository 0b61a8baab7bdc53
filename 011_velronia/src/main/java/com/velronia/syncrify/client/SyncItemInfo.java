/*
 * Read-only holder of an item's name, numeric state and size, plus a label derived from the state.
 */
package com.velronia.syncrify.client;

/**
 * Name, state and size of a synchronized item.
 */
public final class SyncItemInfo 
{
	private String name;
	private int state = 0;
	private long size = 0L;
	
	public SyncItemInfo()
	{		
	}
	
	public SyncItemInfo(String name, int state, long size) 
	{
		this.name = name;
		this.state = state;
		this.size = size;
	}
	
	public final String getName() 
	{
		return name;
	}
	
	public final int getState() 
	{
		return state;
	}
	
	/**
	 * Only states 1 to 5 have labels; any other value, such as the default 0 from the no-argument
	 * constructor, gives Invalid.
	 */
	public final String getStateLabel()
	{
		if( state == 1)
			return "Entire file";
		if( state == 2)
			return "No change";
		if( state == 3)
			return "Partial file";
		if( state == 4)
			return "Deleted";
		if( state == 5)
			return "Restored";
		return "Invalid";
	}
 	
	public final long getSize() 
	{
		return size;
	}
}
