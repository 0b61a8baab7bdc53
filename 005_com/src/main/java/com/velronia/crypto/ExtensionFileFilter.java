/*
 * Limits a Swing file chooser to directories and to files whose names end with the given extension
 * text.
 */
package com.velronia.crypto;

import java.io.File;

import javax.swing.filechooser.FileFilter;

final class ExtensionFileFilter extends FileFilter
{

	private String extension;
	private String description;

	ExtensionFileFilter(String extension, String description)
	{
		this.extension = extension;
		this.description = description;
	}

	@Override
	public final boolean accept(File file)
	{
		// Directories always pass so they stay browsable in the chooser; the suffix match is case
		// sensitive.
		if(file.isDirectory())
			return true;
		else
			return file.getName().endsWith(extension);
	}

	@Override
	public final String getDescription() {
		return description;
	}

}
