/*
 * Runs on its own thread to convert one log file into a CSV file in the same folder, named by
 * adding ".csv". The source is deleted only after the conversion returns; an IOException is logged
 * and the source stays.
 */
package com.velronia.syncrify.support2;

import com.velronia.logging.ActivityLog;
import com.velronia.syncrify.common.CsvConverter;

import java.io.File;
import java.io.IOException;

final class ClientLogExporter implements Runnable {
	
	private final File logFile;

	ClientLogExporter(File logFile) {
		super();
		this.logFile = logFile;
	}

	@Override
	public final void run() {
		CsvConverter converter = new CsvConverter();
		try {
			converter.convert( logFile, new File( logFile.getParentFile(), logFile.getName() + ".csv" ) );
			logFile.delete();
		} catch (IOException e) {
			ActivityLog.log(ActivityLog.ERROR, this, "Unable to export client log to CSV file. " + e.getMessage() );
		}
	}
}
