package com.velronia.syncrify.cache;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the two way sync deleted file and deleted folder markers.
 */
final class DeletedFileFilter implements FileFilter{

	@Override
	public final boolean accept(File pathname) {
		// Matches on the name suffix only, so directories ending with these suffixes are accepted
		// too.
		if (pathname.getName().endsWith("._synDeletedFile")
			||
			pathname.getName().endsWith("._synDeletedDir")) {
			return true;
		}
		return false;
	}
}
