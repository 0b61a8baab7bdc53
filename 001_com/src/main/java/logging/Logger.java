package logging;

import com.velronia.commons.util.logging.LoggingFW;

/**
 * The client's logger: {@link LoggingFW} under this name, with the level values it names.
 */
public final class Logger extends LoggingFW {

	private Logger() {
	}

	/** Same as {@link #log(int, Object, String, Throwable)}. */
	public static void logWithCause(int level, Object source, String message, Throwable cause) {
		log(level, source, message, cause);
	}

	/** Same as {@link #log(int, Object, String)}. */
	public static void error(int level, Object source, String message) {
		log(level, source, message, null);
	}

	/** @return true when debug messages of this source are written */
	public static boolean isLoggable(Object source) {
		return isDebugEnabled(source);
	}

	/** @return true when debug messages of this source are written */
	public static boolean isVerbose(Object source) {
		return isDebugEnabled(source);
	}

	/** @return true when debug messages of this source are written */
	public static boolean canLog(Object source) {
		return isDebugEnabled(source);
	}
}
