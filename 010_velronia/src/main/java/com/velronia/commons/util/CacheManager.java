package com.velronia.commons.util;

import com.velronia.commons.cache.CacheRegion;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the regions of the cache by name. A region registers itself when it is created.
 */
public final class CacheManager {

	private static final CacheManager instance = new CacheManager();

	private final Map<String, CacheRegion> regions = new LinkedHashMap<String, CacheRegion>();

	private CacheManager() {
	}

	public static CacheManager getInstance() {
		return instance;
	}

	/**
	 * Adds a region; a region of the same name is replaced.
	 */
	public final synchronized void registerRegion(CacheRegion region) {
		regions.put(region.getName(), region);
	}
}
