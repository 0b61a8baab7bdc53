package com.velronia.archive;

import java.io.File;

/**
 * An entry of a cache: who created it and when.
 */
public final class CacheEntry {

	/** The cache that holds this entry. */
	final Object owner;

	/** When the entry was made, in milliseconds. */
	public long timestamp;

	public CacheEntry(Object owner) {
		this.owner = owner;
	}

	/**
	 * Deletes a file, or a folder with all it holds.
	 * @return true when everything was deleted
	 */
	public static boolean deleteRecursively(File file) {
		boolean ok = true;
		File[] children = file.isDirectory() ? file.listFiles() : null;
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				ok &= deleteRecursively(children[i]);
			}
		}
		return file.delete() && ok;
	}
}
