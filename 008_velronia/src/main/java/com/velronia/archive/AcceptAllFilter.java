package com.velronia.archive;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts any file/directory. The default filter used when a directory is
 * zipped without a filter.
 */

final class AcceptAllFilter implements FilenameFilter {

	AcceptAllFilter(ZipArchiver archiver) {
	}

	@Override
	public final boolean accept(File dir, String filename) {
		// Accepts directories too, so addDirectory recurses into every subdirectory.
		return true;
	}

}
