package com.velronia.commons.util;

/**
 * An entry of a cache region, found by its id.
 */
public interface CacheItem {

	String getId();
}
