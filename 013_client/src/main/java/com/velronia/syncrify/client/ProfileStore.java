/*
 * Store of string keys that can be added, removed, tested, read and checked for being set.
 */
package com.velronia.syncrify.client;

public interface ProfileStore {
	public boolean containsKey(String key);
	public void removeKey(String key);
	public String getValue(String key);
	public boolean isEmpty();
	public void addKey(String key);
	public boolean isSet(String key);
}
