package com.velronia.commons.util;

import java.io.File;
import java.util.Comparator;

/**
 * Sorts directories before files; entries of the same kind are ordered by their path.
 */
final class FileOrderComparator implements Comparator {

	/** Compares the two files: directories first, then by path */ 
	public final int compare(Object arg0, Object arg1) {
		File first = (File) arg0;
		File second = (File) arg1;

		// Both arguments must be File objects, otherwise the cast throws ClassCastException;
		// isDirectory is false for paths that do not exist, so those sort as files.
		if (first.isDirectory()) {
			if (second.isDirectory() == false) {
				return -1;			// dir before file
			}
			else {
				// Same kind on both sides: fall back to File's natural path order, which is
				// case-insensitive on Windows.
				return first.compareTo(second);
			}
		}
		else {
			if (second.isDirectory() == true) {
				return 1;
			}
			else {
				return first.compareTo(second);
			}
		}
	}

}
