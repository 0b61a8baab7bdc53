/*
 * Runnable that writes a copy of a log file to the same directory with ".csv" appended to its
 * name. It deletes the original only after the conversion returns without an IOException.
 */
package com.velronia.syncrify.backupsupport;

import com.velronia.logging.Logger2;
import com.velronia.syncrify.client.LogConverter;

import java.io.File;
import java.io.IOException;

final class CsvExportTask implements Runnable {
	private final File logFile;

	CsvExportTask(ClientBackupLogger logger, File logFile) {

		this.logFile = logFile;
	}

	public final void run() {
		LogConverter converter = new LogConverter();

		try {
			converter.convertToCsv(logFile, new File(logFile.getParentFile(), logFile.getName() + ".csv"));
			logFile.delete();

		} catch (IOException e) {
			Logger2.log(Logger2.ERROR, this, "Unable to export client log to CSV file. " + e.getMessage());
		}
	}
}
