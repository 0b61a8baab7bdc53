package com.velronia.common.util.log;

import com.velronia.commons.util.logging.LoggingFW;

/**
 * The logger of the sync client: {@link LoggingFW} under this name.
 */
public final class ErrorLogger extends LoggingFW {

	private ErrorLogger() {
	}

	/** Same as {@link #log(int, Object, String)}. */
	public static void logError(int level, Object source, String message) {
		log(level, source, message, null);
	}

	/** Same as {@link #log(int, Object, String, Throwable)}. */
	public static void logError(int level, Object source, String message, Throwable cause) {
		log(level, source, message, cause);
	}
}
