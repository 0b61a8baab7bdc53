package com.velronia.commons.util.net;

import com.velronia.commons.b.Listener;
import com.velronia.commons.util.FormatUtil;
import listeners.ListenerRegistry;

import java.util.Hashtable;

/**
 * 
 * Represents a DNS cache.  
 * 
 *
 */
public final class DnsRecordCache implements Listener {

	/**
	 * Maps a record name to its CacheEntry. Hashtable is synchronized per call, but a get followed
	 * by a put is not atomic.
	 */
	private Hashtable cache;
	
	private static DnsRecordCache instance = null;

	private DnsRecordCache() {
		cache = new Hashtable(997);
		FormatUtil.logCaller(new Throwable());
		
		// Register this cache with the listener registry
		ListenerRegistry.getInstance().register(this);
	}
	
	/**
	 * Gets the instance of this object.
	 * 
	 * @return DnsRecordCache object
	 */
	public static DnsRecordCache getInstance() {
		// Lazy singleton without synchronization, so concurrent first calls can construct it, and
		// register it with the listener registry, more than once.
		if (DnsRecordCache.instance == null) {
			DnsRecordCache.instance = new DnsRecordCache();
		}
		
		return DnsRecordCache.instance;
	}
	
	/**
	 * Sets the value of the record, adding the record if it does not already exist
	 * 
	 * @param name
	 * @param value
	 */
	public final void addRecord(String name, String value) {
		// Both branches apply the same setValue. The only difference is whether a new entry is
		// created and stored first.
		CacheEntry entry = (CacheEntry)cache.get(name);
		
		if (entry == null) {
			entry = new CacheEntry(name);
			entry.setValue(value);
			cache.put(name, entry);
		} else {
			entry.setValue(value);
		}
		
	}
	
	/**
	 * Adds the value to the record's list of values, adding the record if it does not already exist
	 * 
	 * @param name
	 * @param value
	 */
	public final void removeRecord(String name, String value) {
		// This appends to the entry's value list and removes nothing from the cache, despite the
		// method's name.
		CacheEntry entry = (CacheEntry)cache.get(name);
		
		if (entry == null) {
			entry = new CacheEntry(name);
			entry.addValue(value);
			cache.put(name, entry);
		} else {
			entry.addValue(value);
		}
		
	}
	
	/**
	 * Sets the target of the record, adding the record if it does not already exist
	 * 
	 * @param name
	 * @param value
	 */
	public final void replaceRecord(String name, String value) {
		// Entries are never evicted, so the cache grows with every distinct name it is given.
		CacheEntry entry = (CacheEntry)cache.get(name);
		
		if (entry == null) {
			entry = new CacheEntry(name);
			entry.setTarget(value);
			cache.put(name, entry);
		} else {
			entry.setTarget(value);
		}
		
	}
	
}
