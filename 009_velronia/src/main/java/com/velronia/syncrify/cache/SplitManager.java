package com.velronia.syncrify.cache;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps track of the splits and their progress
 * 
 */

@SuppressWarnings({"rawtypes"})
public final class SplitManager {
	
	/** List of all the splits */
	private List splits = null;
	
	/** Self instance, this class is a singleton */
	private static SplitManager instance = null;
	
	/** 
	 * Non-public constructor to force singleton
	 */
	private SplitManager() {
		// Entries are kept in insertion order and every lookup scans the whole list linearly.
		splits = new ArrayList(10);
	}
	
	/**
	 * Add a new split entry for a specified file
	 * 
	 * @param name File name
	 * @param path File path
	 * @param index Split index
	 */
	public final void addSplit(String name, String path, int index) {
		// Duplicates are accepted, so findSplit returns the first matching entry and a later
		// duplicate is never updated.
		SplitEntry entry = new SplitEntry(this, name, path, index);
		
		// TODO - To test for duplicates or not?

		// Add the entry 
		splits.add(entry);
	}
	
	/**
	 * Lookup a split entry
	 * 
	 * @param name File name
	 * @param path File path
	 * @param index Split index
	 */
	
	private SplitEntry findSplit(String name, String path, int index) {
		int i = 0;
		// A probe entry is built only to reuse SplitEntry.equals, which matches on name, path and
		// index; status and progress play no part.
		SplitEntry splitEntry = new SplitEntry(this, name, path, index);
		for(i=0; i<splits.size(); i++)
			if(((SplitEntry)splits.get(i)).equals(splitEntry))
				return (SplitEntry) splits.get(i);
		return null;
	}
	
	/**
	 * Singleton, so that only one instance can always exists
	 */
	
	public static SplitManager getInstance() {
		// Created lazily on first call, with no locking.
		if(instance == null) {
			instance = new SplitManager();
		}
		return instance;
	}
	
	/**
	 * Returns the split progress  
	 * 
	 * @param name File name
	 * @param path File path
	 * @param index Split index
	 * @return 100 when complete, -1 when failed or the status is invalid, -2 when the split is not found,
	 *         otherwise the current progress
	 */
	public final int getSplitProgress(String name, String path, int index) {
		SplitEntry ent = null;
		
		// A status outside 1 to 3 falls through to the log below and reports -1, the same value as
		// failed.
		if((ent = findSplit(name, path, index)) != null) {
			// complete
			if(ent.status == 2)
				return 100;
			// failed
			if(ent.status == 3)
				return -1;
			// pending
			if(ent.status == 1)
				return ent.progress;
		} else {
			// Split not found
			return -2;
		}
			
		LoggingFW.log(LoggingFW.ERROR, this, "Invalid status found in Split manager " );
		return -1;
	}
	
	/**
	 * Setting progress for the specified file
	 * 
	 * @param name File name
	 * @param path File path
	 * @param index Split index
	 * @param progress New progress value
	 */
	
	public final void setProgress(String name, String path, int index, int progress) {
		SplitEntry ent = null;
		
		// An unknown split is ignored silently; progress is stored as given, with no range check.
		if((ent = findSplit(name, path, index)) != null) {
			ent.progress = progress;
		}
	}
	/**
	 * Sets the split status for the specified entry
	 * @param name File name
	 * @param path File path
	 * @param index Split index
	 * @param status New status: 1 pending, 2 complete, 3 failed
	 */
	
	public final void setStatus(String name, String path, int index, int status) {
		SplitEntry ent = null;
		
		// An unknown split is ignored silently; any int is stored, and values other than 1 to 3
		// make getSplitProgress log and return -1.
		if((ent = findSplit(name, path, index)) != null) {
			ent.status = status;
		}
	}
}
