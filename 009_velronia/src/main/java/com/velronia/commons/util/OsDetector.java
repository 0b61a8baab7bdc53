package com.velronia.commons.util;

/**
 * OS version detector utility methods.
 *
 */
public final class OsDetector {
    /**
     * Order of OSs:
     *
     * <pre>
     *
     *
     *   0: Win
     *   1: Mac
     *   2: Lin
     *
     * </pre>
     */
    private static int[] osFlags = { -1, -1, -1, -1 };

    /**
     * Returns the version of the OS. This is read from the <code>os.version</code>
     * system property.
     * @return the version, or 0 if it cannot be parsed
     */
    final public static float getOsVersion() {
        // "0.0" is used when the property is missing, so parsing still yields a number.
        String s = System.getProperty("os.version", "0.0");
        try {
            return Float.parseFloat(s);
        } catch (Throwable e) {
            // Any parse failure, such as a version with two dots, returns 0 instead of throwing.
            return 0;
        }
    }

    final public static boolean isLinux() {
        // Each flag is -1 until its check first runs, then it stays 1 or 0, so the OS name is read
        // only once per flag.
        if (osFlags[2] == -1) {
            String os = System.getProperty("os.name").toLowerCase();
            // Matching "inux" finds "linux" in the lowercased name.
            osFlags[2] = os.indexOf("inux") >= 0 ? 1 : 0;
        }
        return (osFlags[2] == 1) ? true : false;
    }

    final public static boolean isMacOs() {
        if (osFlags[1] == -1) {
            String os = System.getProperty("os.name").toLowerCase();
            // Either "mac os" or "os x" counts as macOS.
            osFlags[1] = (os.indexOf("mac os") >= 0) || (os.indexOf("os x") >= 0) ? 1 : 0;
        }
        return (osFlags[1] == 1) ? true : false;
    }

    final public static boolean isWindows() {
        if (osFlags[0] == -1) {
            String os = System.getProperty("os.name").toLowerCase();
            osFlags[0] = os.indexOf("windows") >= 0 ? 1 : 0;
        }
        return (osFlags[0] == 1) ? true : false;
    }
}
