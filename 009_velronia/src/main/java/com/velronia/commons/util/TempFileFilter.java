package com.velronia.commons.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * A filter that selects files that can be deleted. 
 */
final class TempFileFilter implements FilenameFilter {
	private TempFileManager manager;

	TempFileFilter(TempFileManager s) {
		this.manager = s;
	}

	@Override
	public final boolean accept(File directory, String filename) {
		
		if (filename == null) return false;

		// Files from other runs share the base prefix but carry a different id. This process's own
		// files are never selected.
		if (filename.startsWith(manager.prefix) &&
			!filename.startsWith(manager.getPrefix())){ 	// Files with the base prefix that do not carry
															// this manager's own full prefix
			return true;
		}
		
		return false;

	}
}
