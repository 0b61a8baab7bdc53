/*
 * Narrows a directory listing to entries that are themselves directories.
 */
package com.velronia.ajaxfe.server;

import java.io.File;
import java.io.FileFilter;

final class DirectoryFilter implements FileFilter {

	DirectoryFilter(DefaultFileManagerServer d) {
	}
	public final boolean accept(File f) {
		return f.isDirectory();
	}
}
