/*
 * File filter used when patches are copied into the DR folder. It rejects AppLauncher.jar in any
 * letter case and accepts every other file.
 */
package com.velronia.syncrify.dr;

import java.io.File;
import java.io.FileFilter;

final class LauncherJarFilter implements FileFilter {

	LauncherJarFilter(DrBackupManager owner) {
	}

	@Override
	public final boolean accept(File pathname) {
		if(pathname.getName().equalsIgnoreCase("AppLauncher.jar")) {
			return false;
		} else {
			return true;
		}
	}
}
