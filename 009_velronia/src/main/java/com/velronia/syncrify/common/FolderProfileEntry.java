/*
 * Holds one folder entry as a local path, a server path and a selection filter, set together or
 * left null by the no-argument constructor. Equality needs all three fields to match, while
 * ordering compares only local paths after marking entries that have no server path.
 */
package com.velronia.syncrify.common;

public final class FolderProfileEntry implements Comparable {
	private String path;
	private String serverPath;
	private String selectionFilter;

	public FolderProfileEntry() {
	}

	public FolderProfileEntry(String pathArg, String serverPathArg, String selectionFilterArg) {
		path = pathArg;
		serverPath = serverPathArg;
		selectionFilter = selectionFilterArg;
	}

	@Override
	public final boolean equals(Object compareTo) {
		if (compareTo instanceof FolderProfileEntry) {
			FolderProfileEntry temp = (FolderProfileEntry) compareTo;
			// A different server path or filter makes two entries unequal even when their local
			// paths match.
			if (temp.path.equals(path) && temp.serverPath.equals(serverPath) && temp.selectionFilter.equals(selectionFilter)) {
				return true;
			}
		}
		return false;
	}

	public final String getPath() {
		return path;
	}

	public final String getSelectionFilter() {
		return selectionFilter;
	}

	public final String getServerPath() {
		return serverPath;
	}

	@Override
	public final int compareTo(Object that) {
		final FolderProfileEntry entry = (FolderProfileEntry) that;
		// Entries without a server path sort last.
		String path1 = null;
		if ((serverPath == null) || (serverPath.length() == 0)) {
			// Example: "ZZZZZZ/data" sorts after "/data" because 'Z' comes after '/'.
			path1 = ("ZZZZZZ") + this.path;
		} else {
			path1 = this.path;
		}

		String path2 = null;
		if ((entry.serverPath == null) || (entry.serverPath.length() == 0)) {
			path2 = ("ZZZZZZ") + entry.path;
		} else {
			path2 = entry.path;
		}

		return path1.compareTo(path2);
	}
}
