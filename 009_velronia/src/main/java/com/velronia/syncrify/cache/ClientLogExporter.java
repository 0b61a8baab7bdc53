/*
 * Converts one archived client log, on its own thread, into a CSV file beside it named with a .csv
 * suffix, then deletes the source.
 */
package com.velronia.syncrify.cache;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.common.CsvConverter;

import java.io.File;
import java.io.IOException;

final class ClientLogExporter implements Runnable {

	private final File logFile;

	ClientLogExporter(final BackupReporter br, final File logFile) {
		super();
		this.logFile = logFile;
	}

	@Override
	public final void run() {
		final CsvConverter cv = new CsvConverter();
		try {
			cv.convert(logFile, new File(logFile.getParentFile(), logFile.getName() + ".csv"));
			// The raw copy is deleted only when the conversion threw no IOException; on failure it
			// stays in place.
			logFile.delete();
		} catch (final IOException e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to export client log to CSV file. " + e.getMessage());
		}
	}

}
