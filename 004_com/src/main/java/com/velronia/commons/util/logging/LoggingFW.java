package com.velronia.commons.util.logging;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * The logging framework of the server. Every call names its level (DEBUG, INFO, WARN, ERROR,
 * CRITICAL: the log4j level values), its source (the calling
 * object, or a module name) and the message. Messages go to the log4j logger named after the
 * source, so the appenders and levels set up at start decide where they end up. The client's
 * loggers (LogWriter, Logger2, ErrorLogger, logging.Logger) are this class under their names.
 */
public class LoggingFW {

	/** Levels, as the log4j level values. */
	public static final int DEBUG = 10000;
	public static final int INFO = 20000;
	public static final int WARN = 30000;
	public static final int ERROR = 40000;
	public static final int CRITICAL = 50000;

	/** Name of the logger that receives the performance entries. */
	private static final String PERFORMANCE = "Performance";

	private static boolean performanceLogging = false;

	protected LoggingFW() {
	}

	/**
	 * Logs a message.
	 * @param level		DEBUG to CRITICAL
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
			logger.log(LoggingFW.class.getName(), lvl, message, cause);
		}
	}

	/** Same as {@link #log(int, Object, String, Throwable)}. */
	public static void logException(int level, Object source, String message, Throwable cause) {
		log(level, source, message, cause);
	}

	/**
	 * @return true when debug messages of this source are written
	 */
	public static boolean isDebugEnabled(Object source) {
		return getLogger(source).isDebugEnabled();
	}

	/** Same as {@link #isDebugEnabled(Object)}. */
	public static boolean isEnabled(Object source) {
		return isDebugEnabled(source);
	}

	/**
	 * Turns the performance entries written by {@link #perf(int, Object, String)} on or off.
	 */
	public static void enablePerformanceLogging(boolean enable) {
		performanceLogging = enable;
	}

	/**
	 * Writes a performance entry when performance logging is on.
	 * @param phase		1 when the measured work starts, 0 when it ends
	 */
	public static void perf(int phase, Object source, String message) {
		if (performanceLogging) {
			LogManager.getLogger(PERFORMANCE).info((phase == 1 ? "ENTER, " : "EXIT , ") + sourceName(source) + ", "
					+ System.currentTimeMillis() + ", " + message);
		}
	}

	/**
	 * Flushes and closes every appender; called when the server shuts down.
	 */
	public static void terminate() {
		LogManager.shutdown();
	}

	private static Logger getLogger(Object source) {
		return LogManager.getLogger(sourceName(source));
	}

	private static String sourceName(Object source) {
		if (source == null)
			return "root";
		if (source instanceof String)
			return (String) source;
		if (source instanceof Class)
			return ((Class<?>) source).getName();
		return source.getClass().getName();
	}
}
