package com.velronia.logging;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The activity log. A message carries a log4j level value (DEBUG, INFO, WARN, ERROR, CRITICAL)
 * and its source: a tag, or the object or class that logs it. A tag is enabled when
 * the log4j logger of that name is given a level of debug or lower in the log4j settings.
 */
public final class ActivityLog {

	/** Levels, as the log4j level values. */
	public static final int DEBUG = 10000;
	public static final int INFO = 20000;
	public static final int WARN = 30000;
	public static final int ERROR = 40000;
	public static final int CRITICAL = 50000;

	public static final ActivityLog instance = new ActivityLog();
	public static final ActivityLog LOG = instance;
	public static final ActivityLog logger = instance;

	private ActivityLog() {
	}

	private static Logger loggerFor(Object source) {
		if (source == null) {
			return Logger.getRootLogger();
		}
		if (source instanceof String) {
			return Logger.getLogger((String) source);
		}
		if (source instanceof Class) {
			return Logger.getLogger((Class) source);
		}
		return Logger.getLogger(source.getClass());
	}

	public static void log(int level, Object source, String message) {
		log(level, source, message, null);
	}

	public static void log(int level, Object source, String message, Throwable t) {
		loggerFor(source).log(Level.toLevel(level, Level.INFO), message, t);
	}

	public static void logException(int level, Object source, String message, Throwable t) {
		log(level, source, message, t);
	}

	public static void logWithCause(int level, Object source, String message, Throwable t) {
		log(level, source, message, t);
	}

	public static boolean isEnabled(String tag) {
		Level level = Logger.getLogger(tag).getLevel();
		return level != null && !level.isGreaterOrEqual(Level.INFO);
	}

	public static boolean isLogEnabled(String tag) {
		return isEnabled(tag);
	}

	public static boolean isLoggable(String tag) {
		return isEnabled(tag);
	}

	public static boolean isDebugFlagSet(String tag) {
		return isEnabled(tag);
	}

	public static boolean isDebugEnabled(Object source) {
		return loggerFor(source).isDebugEnabled();
	}
}
