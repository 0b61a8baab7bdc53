package com.velronia.syncrify.cache;

import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.VersionManager;

import java.io.File;

/**
 * Sets version of the program. A build number found in forceVersion.txt overrides the default one; the file is deleted after use.
 */
public final class VersionSetter {
	
	public static void setVersion() {
		VersionManager.getInstance().setMajorVersion("3");
		VersionManager.getInstance().setMinorVersion("7");
		VersionManager.getInstance().setBuildNumber(856);		

		// The path is relative and is resolved against the working directory.
		File f = new File("forceVersion.txt");
		if (f.exists()) {
			try {
				String versionStr = GenericUtils.readFileUtf8(f);
				VersionManager.getInstance().setBuildNumber(Integer.parseInt(versionStr.trim()));
				// The file is deleted only after the build number parses, so the override applies
				// once. On failure the build stays 856 and the file is kept.
				f.delete();
			} catch (Throwable e) {
				LoggingFW.log(LoggingFW.INFO, "SyncrifyVersion", "Unable to set the build number from forceVersion.txt file. " + e.getMessage());
			}
		}

		
	}
}
