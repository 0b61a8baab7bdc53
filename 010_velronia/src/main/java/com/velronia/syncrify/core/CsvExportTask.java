/*
 * Runnable that converts one client log into a CSV file in the same folder, named by appending
 * ".csv", so "123_456" becomes "123_456.csv".
 */
package com.velronia.syncrify.core;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.ProfileCsvExporter;

import java.io.File;
import java.io.IOException;

final class CsvExportTask implements Runnable {

	CsvExportTask(ReportManager target, File logFile) {
		_source = logFile;
	}
	
	@Override
	public final void run() {
		ProfileCsvExporter exporter = new ProfileCsvExporter();
		try {
			exporter.exportToCsv(_source, new File(_source.getParentFile(), _source.getName() + ".csv"));
			// Reached only if the export finished without an IOException, so a failed export keeps
			// the source log.
			_source.delete();
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to export client log to CSV file. " + e.getMessage());
		}
	}
	
	
	// ---------------
	// Data Member(s)
	// --------------
	private final File _source;

}
