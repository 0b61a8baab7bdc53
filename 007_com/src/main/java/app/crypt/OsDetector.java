package app.crypt;

/**
 * This handle determines some OS details and makes
 * them available to other objects for different tests.
 */
public final class OsDetector {

	// cache OS values here
	private static int[] osFlags = { -1, -1, -1, -1 };

	/** Determines if machine run code is Windows */
	public static boolean isWindows() {
		// -1 means not yet computed; 1 and 0 cache the true and false answers. The fourth slot is
		// never used.
		if (osFlags[0] == -1) {
			String osName = System.getProperty("os.name").toLowerCase();
			osFlags[0] = osName.indexOf("windows") >= 0 ? 1 : 0;
		}

		return osFlags[0] == 1 ? true : false;
	}

	/** Determines if machine run code is Mac */
	public static boolean isMac() {
		if (osFlags[1] == -1) {
			String osName = System.getProperty("os.name").toLowerCase();
			// Lowercase "mac os" and "os x" both count as Mac.
			osFlags[1] = (osName.indexOf("mac os") >= 0 || osName.indexOf("os x") >= 0) ? 1 : 0;
		}

		return osFlags[1] == 1 ? true : false;
	}

	/** Determines if machine run code is Linux */
	public static boolean isLinux() {
		if (osFlags[2] == -1) {
			String osName = System.getProperty("os.name").toLowerCase();
			// "inux" matches "linux" once the name is lowercased.
			osFlags[2] = (osName.indexOf("inux") >= 0) ? 1 : 0;
		}

		return osFlags[2] == 1 ? true : false;
	}


}
