/*
 * Accepts every file for copying except AppLauncher.jar and done.dat, whose names are matched
 * ignoring case.
 */
package com.velronia.syncrify.protocol;

import java.io.File;
import java.io.FileFilter;

final class PatchFileFilter implements FileFilter {

	/**
	 * The request argument is not stored or used.
	 */
	PatchFileFilter(DRFileCopyRequest request) {
	}

	/**
	 * Ignore AppLauncher.jar and done.dat files
	 */
	@Override
	public final boolean accept(File pathname) {
		return !(pathname.getName().equalsIgnoreCase("AppLauncher.jar") || pathname.getName().equalsIgnoreCase("done.dat"));
	}
}
