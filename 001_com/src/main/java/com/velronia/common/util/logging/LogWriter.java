package com.velronia.common.util.logging;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Logger used by the client's helper tasks. Each call names its level (10000 debug, 20000 info, 30000 warning, 40000 error,
 * 50000 fatal: the log4j level values), its source (the calling object or a module name) and the
 * message, which goes to the log4j logger named after the source.
 */
public final class LogWriter {

	private LogWriter() {
	}

	/**
	 * Logs a message.
	 * @param level		10000 (debug) to 50000 (fatal)
	 * @param source	The calling object, its class or a module name
	 * @param message	Text to log
	 */
	public static void log(int level, Object source, String message) {
		log(level, source, message, null);
	}

	/**
	 * Logs a message with the exception that caused it.
	 */
	public static void log(int level, Object source, String message, Throwable cause) {
		Logger logger = getLogger(source);
		Level lvl = Level.toLevel(level, Level.INFO);
		if (logger.isEnabledFor(lvl)) {
			logger.log(LogWriter.class.getName(), lvl, message, cause);
		}
	}

	/** Same as {@link #log(int, Object, String)}. */
	public static void write(int level, Object source, String message) {
		log(level, source, message, null);
	}

	private static Logger getLogger(Object source) {
		String name;
		if (source == null)
			name = "root";
		else if (source instanceof String)
			name = (String) source;
		else if (source instanceof Class)
			name = ((Class<?>) source).getName();
		else
			name = source.getClass().getName();
		return LogManager.getLogger(name);
	}
}
