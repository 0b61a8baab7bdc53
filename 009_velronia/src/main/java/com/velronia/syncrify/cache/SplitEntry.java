package com.velronia.syncrify.cache;

/**
 * Single entity in the split data 
 * 
 */

public final class SplitEntry {
	
	/** 
	 * File path that is being split 
	 */
	
	private String path = null;
	
	/** 
	 * File name that is being split 
	 */
	
	private String name = null;
	
	/** 
	 * Index number of the split being considered.
	 */
	
	private int index = 0;
	
	/** 
	 *  Split status - 1 pending, 2 complete, 3 failed 
	 */
	
	int status = 1;
	
	/** 
	 * Progress of the split 
	 */
	
	int progress = 0;
	
	/**
	 * Constructor
	 * 
	 * @param manager SplitManager object that created this object 
	 * @param name File name
	 * @param path File path
	 * @param index Split index
	 */
	
	SplitEntry(SplitManager manager, String name, String path, int index) {
		// The manager argument is not stored.
		this.path = path;
		this.name = name;
		this.index = index;
		status = 1;
		progress = 0;
	}
	
	/**
	 * Checks for equality with the specified entity
	 */
	@Override
	public final boolean equals(Object o) {
		SplitEntry entry = null;
		
		if(o instanceof SplitEntry) {
			entry = (SplitEntry) o;
			// Equality uses name, path and index only; a null name or path in the argument entry
			// throws NullPointerException.
			if(entry.name.equals(name) && entry.path.equals(path)&& entry.index==index)
				return true;
			return false;
		} else
			return false;
	}
}
