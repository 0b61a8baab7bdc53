package com.velronia.archive;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Filename filter that accepts names starting with the manager's prefix but
 * not with its file prefix.
 */
final class PrefixFilter implements FilenameFilter {

	private TempFileManager settings;

	/**
	 * Constructor. The settings object is passed around so that the filter
	 * could use the attributes in the settings class to accept or reject a
	 * given file name
	 * 
	 * @param arg
	 *            An object of type TempFileManager.
	 */
	PrefixFilter(TempFileManager arg) {
		this.settings = arg;
	}

	/**
	 * Returns true or false for the given file name. It is invoked on each
	 * item in a directory listing.
	 * 
	 * @param dir
	 *            File
	 * @param filename
	 *            String
	 * @return boolean
	 */
	@Override
	public final boolean accept(File dir, String filename) {
		// A null name is rejected before the prefix checks, which would throw on it.
		if (filename == null)
			return false;
		// A name must start with the prefix and must not start with the file prefix, so when the
		// file prefix itself begins with the prefix, the names carrying the longer file prefix are
		// rejected.
		if (filename.startsWith(this.settings.prefix)
				&& !filename.startsWith(this.settings.getFilePrefix()))
			return true;

		return false;
	}
}
