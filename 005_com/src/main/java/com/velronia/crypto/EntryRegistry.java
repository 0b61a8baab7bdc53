package com.velronia.crypto;

import java.util.Hashtable;

public final class EntryRegistry {
	private Hashtable entries; 

	private static EntryRegistry instance = null;

	private EntryRegistry() {
		// The hash table is created with an initial capacity of 599 entries
		this.entries = new Hashtable(599);
	}

	public static EntryRegistry getInstance() {
		// This lazy creation is not synchronized, so two threads could each build their own
		// instance.
		if (instance == null)
			instance = new EntryRegistry();
		return instance;
	}

	/**
	 * Registers a new entry under a key made of its creation time and a random number.
	 * The given key is only checked for null.
	 */
	public String createEntry(String public_key, boolean verbose)  
	{
		if (public_key == null)
			return "";
		
		HostInfo info = new HostInfo(this);
		info.gentime = System.currentTimeMillis();
		// The key is the creation time in milliseconds plus a random number from 0 to MAX_VALUE-1.
		// Two entries made in the same millisecond clash only if their random parts also match.
		String key = info.gentime + "-" + FileUtils.randomInRange(0, Integer.MAX_VALUE - 1);
		// Entries stay in the map until removeEntry is called. Hashtable synchronizes its own
		// methods.
		entries.put(key, info);
		return key;
	}

	public void removeEntry(String key) {
		if (key == null)
			return;
		entries.remove(key);
	}
}
