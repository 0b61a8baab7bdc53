/*
 * Accepts only names ending in .dat, .xml or .txt; it serves as the filter when the config folder
 * is zipped.
 */
package com.velronia.syncrify.core;

import java.io.File;
import java.io.FilenameFilter;

final class BackupFileFilter implements FilenameFilter {

	BackupFileFilter() {
		super();
	}

	@Override
	public boolean accept(File dir, String name) {
		if ( name.endsWith(".dat"))
			return true;
		if ( name.endsWith(".xml"))
			return true;
		if ( name.endsWith(".txt"))
			return true;
		return false;
	}
}
