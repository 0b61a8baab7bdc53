/*
 * Holds a named list of cache items and registers itself with CacheManager when constructed. Items
 * are appended with addItem and found by a linear id search. The region is handed to the manager
 * from inside the constructor, so the manager sees it as soon as its name is set.
 */
package com.velronia.commons.cache;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.CacheItem;
import com.velronia.commons.util.CacheManager;
import java.util.ArrayList;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.GenericUtils;

/**
 * A named region of the cache holding items. Registers itself with the cache
 * manager on creation.
 */
public class CacheRegion
{
	private String name;
	/**
	 * Capacity 200 is only the starting size; the list grows as items are added.
	 */
	private ArrayList items = new ArrayList(200);
		
	// -------------------------------------------------------------------------------------------
	public CacheRegion() throws InvalidInputException
	// -------------------------------------------------------------------------------------------
	{
		// The default name is the current time in milliseconds as a decimal string, so two regions
		// made in the same millisecond share a name.
		this("" + System.currentTimeMillis(), 200);
	}

	// -------------------------------------------------------------------------------------------
	public CacheRegion(String name, int initialCount) throws InvalidInputException
	// -------------------------------------------------------------------------------------------
	{
		this.name = name;
		// The name is assigned first so the log message and the manager both see it. The items
		// field is already set by its initializer when this runs.
		register();
	}
	
	// -------------------------------------------------------------------------------------------
	public void addItem(CacheItem item)
	// -------------------------------------------------------------------------------------------
	{
		items.add(item);
	}
	
	// -------------------------------------------------------------------------------------------
	public String getName()
	// -------------------------------------------------------------------------------------------
	{
		return name;
	}
	
	// -------------------------------------------------------------------------------------------
	public CacheItem findItem(String id)
	// -------------------------------------------------------------------------------------------
	{
		int count = items.size();
		CacheItem cti;
		// Returns the first item whose id equals the argument, in insertion order, or null when
		// none match or the region is empty.
		for (int i = 0; i < count; i++)
		{
			cti = (CacheItem) items.get(i);
			if (cti.getId().equals(id))
				return cti;
		}
		return null;
	}

	// -------------------------------------------------------------------------------------------
	public void register()
	// -------------------------------------------------------------------------------------------
	{
		// Each call logs and registers again, so calling this after construction hands the same
		// region to the manager a second time.
		LoggingFW.log(LoggingFW.INFO, this, "Registering " + getName() + " with cache manager");
		GenericUtils.getStackTrace(new Throwable());

		CacheManager.getInstance().registerRegion(this);
	}
	
	
	
}
