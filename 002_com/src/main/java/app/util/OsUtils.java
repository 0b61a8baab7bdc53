package app.util;

/**
 * Tells which operating system the client runs on, and what that means for its windows.
 */
public final class OsUtils {

	private static final String OS = System.getProperty("os.name", "").toLowerCase();

	private OsUtils() {
	}

	public static boolean isWindows() {
		return OS.startsWith("windows");
	}

	/** @return true on a server edition of Windows (os.name "Windows Server 2019" and the like) */
	public static boolean isServerEdition() {
		return isWindows() && OS.contains("server");
	}

	public static boolean isMac() {
		return OS.startsWith("mac");
	}

	public static boolean isLinux() {
		return OS.startsWith("linux");
	}

	/**
	 * @return true on the systems other than Windows (Linux, the Mac and the other Unixes)
	 */
	public static boolean isUnix() {
		return !isWindows();
	}

	/**
	 * @return true where the native look lays dialogs out without the extra room other systems
	 * need (the Mac)
	 */
	public static boolean hasNativeLayout() {
		return isMac();
	}

	/** Same as {@link #hasNativeLayout()}. */
	public static boolean isCompactLayout() {
		return isMac();
	}
}
