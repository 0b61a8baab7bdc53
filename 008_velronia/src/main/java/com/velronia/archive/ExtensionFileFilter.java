package com.velronia.archive;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts files specified extensions. Can be used to simply accept directories as well. Not that
 * the routine is somewhat basic and does not support the wildcard characters typically used in
 * extensions. To use complex wildcard matching, see <code>ExtensionFilter</code> from this package.
 */
final class ExtensionFileFilter extends FileFilter
{
	/** Extension to accept */
	private String extension;
	private String description;

	ExtensionFileFilter(String extension, String description)
	{
		this.extension = extension;
		this.description = description;
	}

	/**
	 * Returns true if the file name ends with the expected file type. Directories are always
	 * included.
	 */
	public final boolean accept(File f)
	{
		// Directories are always accepted so they can still be browsed.
		if (f.isDirectory())
		{
			return true;
		}

		// The match is a case-sensitive suffix test, with no wildcards.
		return f.getName().endsWith(extension);
	}

	/**
	 * Returns a description of the file extension
	 */
	public final String getDescription()
	{
		return description;
	}
}
