package com.velronia.common.util.logging;

import com.velronia.commons.util.logging.LoggingFW;

/**
 * Logger used by the client's helper tasks: {@link LoggingFW} under this name.
 */
public final class LogWriter extends LoggingFW {

	private LogWriter() {
	}

	/** Same as {@link #log(int, Object, String)}. */
	public static void write(int level, Object source, String message) {
		log(level, source, message, null);
	}
}
