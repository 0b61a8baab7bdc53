/*
 * Orders file names case-insensitively for sorting in FolderManager.getFileNames.
 */
package com.velronia.ajaxofd.server;

import java.util.Comparator;

final class FileNameComparator implements Comparator {

	FileNameComparator(FolderManager manager) {}

	@Override
	public final int compare(Object a, Object b) {

		String string1 = (String)a;
		String string2 = (String)b;

		// Ignoring case, "b.txt" sorts before "C.txt", though plain compareTo would put "C.txt"
		// first.
		return string1.compareToIgnoreCase(string2);

	}

}
