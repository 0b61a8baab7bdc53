package com.velronia.syncrify.client.plugin.exchange;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Set;

/**
 * Lets through, from the Exchange export folder, only the PST files picked in the restore dialog;
 * files of other folders pass unchanged.
 */
public final class RestoreFilter implements FilenameFilter {

	private final File folder;
	private final Set<String> names;

	/** True while the restore script of the plug-in runs */
	private boolean restoring = false;

	public RestoreFilter(File folder, Set<String> names) {
		this.folder = folder;
		this.names = names;
	}

	public final void setRestoring(boolean restoring) {
		this.restoring = restoring;
	}

	@Override
	public final boolean accept(File dir, String name) {
		if (dir == null || !dir.getAbsoluteFile().equals(folder.getAbsoluteFile())) return true;
		return names.contains(name);
	}
}
