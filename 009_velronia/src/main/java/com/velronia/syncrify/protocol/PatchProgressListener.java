package com.velronia.syncrify.protocol;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileFilter;

/**
 * Reports each patch file as DrPatchRunner copies it out of the DR patches folder; every file is copied.
 */
final class PatchProgressListener implements FileFilter {

	private final DrFileCopyRequest owner;

	PatchProgressListener(DrFileCopyRequest owner) {
		this.owner = owner;
	}

	@Override
	public final boolean accept(File file) {
		LoggingFW.log(LoggingFW.INFO, owner, "Copying patch file " + file.getName());
		return true;
	}
}
