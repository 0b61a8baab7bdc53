/*
 * Sets a fixed application name, version and build number. If forceVersion.txt exists in the
 * working directory, the build number is replaced with the integer the file holds.
 */
package com.velronia.syncrify.support2;

import com.velronia.archive.CommonUtils;
import com.velronia.logging.ActivityLog;
import com.velronia.cache.BuildInfo;

import java.io.File;

public final class ForcedVersion {

	public static void applyForcedVersion() {

		BuildInfo.getInstance().setAppName("3");
		BuildInfo.getInstance().setVersion("6");
		BuildInfo.getInstance().setBuildNumber(809);

		File f;
		f = new File("forceVersion.txt");

		if (f.exists()) {
			try {
				String fileContent;

				fileContent = CommonUtils.readFileWithCharset(f, "UTF-8");
				BuildInfo.getInstance().setBuildNumber(Integer.parseInt(fileContent.trim()));
				// The file is deleted only after a successful parse. On any failure it stays and
				// build 809 is kept.
				f.delete();

			} catch (Throwable e) {
				ActivityLog.log(ActivityLog.INFO, "SyncrifyVersion", "Unable to set the build number from forceVersion.txt file. " + e.getMessage());
			}
		}
	}
}
