package com.velronia.logging;

import com.velronia.commons.util.logging.LoggingFW;

/**
 * The logger of the backup client and its plugins: {@link LoggingFW} under this name.
 */
public final class Logger2 extends LoggingFW {

	private Logger2() {
	}

	/** Same as {@link #log(int, Object, String)}. */
	public static void printLine(int level, Object source, String message) {
		log(level, source, message, null);
	}
}
