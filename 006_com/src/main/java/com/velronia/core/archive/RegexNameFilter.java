package com.velronia.core.archive;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Accepts the files whose names match one of the added regular expressions.
 */
public final class RegexNameFilter implements FileFilter {

	private final boolean filesOnly;
	private final List<Pattern> includes = new ArrayList<Pattern>();

	/** With filesOnly set, folders are never accepted. */
	public RegexNameFilter(boolean filesOnly) {
		this.filesOnly = filesOnly;
	}

	public void addInclude(String regex) {
		includes.add(Pattern.compile(regex));
	}

	@Override
	public boolean accept(File file) {
		if (filesOnly && file.isDirectory()) {
			return false;
		}
		for (Pattern p : includes) {
			if (p.matcher(file.getName()).matches()) {
				return true;
			}
		}
		return false;
	}
}
