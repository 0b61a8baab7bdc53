package app.build;

import com.velronia.version.BuildInfo;
import com.velronia.crypto.FileUtils;
import logging.Logger;
import java.io.File;

public final class ForceVersion {

	/** Applies the version numbers for major, minor and build. */
	public static void applyForcedVersion() {

		int majorVersion = 4;
		int minorVersion = 4;
		int initialBuild = 963;

		BuildInfo.getInstance().setMajorVersion("" + majorVersion );
		BuildInfo.getInstance().setMinorVersion("" + minorVersion );

		// The build number set here is only a default; a readable forceVersion.txt overrides it
		// below.
		BuildInfo.getInstance().setBuildNumber(initialBuild);

		/* If there is a forceVersion file, then set it to the build number */
		File f = new File("forceVersion.txt");
		if (f.exists()) {
			try {
				String s = FileUtils.readFileText(f);
				BuildInfo.getInstance().setBuildNumber(Integer.parseInt(s.trim()));
				// The file is deleted only after a successful parse, so a bad file stays in place
				// and the default build number is kept.
				f.delete();
			} catch (Throwable t) {
				Logger.log(Logger.INFO, "SyncrifyVersion", "Unable to set the build number from forceVersion.txt file. " + t.getMessage());
			}
		}
	}
}
