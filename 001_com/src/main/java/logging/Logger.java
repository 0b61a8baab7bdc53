package logging;

import com.velronia.commons.util.logging.LoggingFW;

/**
 * The client's logger: {@link LoggingFW} under this name, with the level values it names.
 */
public final class Logger extends LoggingFW {

	/** Levels, as the log4j level values. */
	public static final int DEBUG = 10000;
	public static final int INFO = 20000;
	public static final int WARN = 30000;
	public static final int ERROR = 40000;
	public static final int CRITICAL = 50000;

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
