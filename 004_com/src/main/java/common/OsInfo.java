package common;

/**
 * Tells which operating system the program runs on.
 */
public final class OsInfo {

	private static final String OS = System.getProperty("os.name", "").toLowerCase();

	private OsInfo() {
	}

	public static boolean isWindows() {
		return OS.startsWith("windows");
	}

	public static boolean isMac() {
		return OS.startsWith("mac");
	}
}
