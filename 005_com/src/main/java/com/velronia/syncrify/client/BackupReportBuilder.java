/*
 * Turns the record log written during a backup run into a plain-text report, and appends finished
 * text to a per-profile log file. buildReport writes a header with the start time, outcome and
 * duration, reads modified-UTF records until end of file with one report line each, and ends with
 * the summed byte total. saveLog works on its own and touches only the file system.
 */
package com.velronia.syncrify.client;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;

import app.crypt.ClientUtils;
import com.velronia.crypto.FileUtils;
import logging.Logger;

public final class BackupReportBuilder {

	/**
	 * Lines end in CRLF. A null log gives only the header and a zero total; a read or parse
	 * failure stops reading, is logged, and the lines gathered so far are still returned.
	 */
	public final String buildReport(boolean isSuccess, File log, long startTime, long endTime, boolean excludeUnchangedFiles)  {
		long value = endTime - startTime;
		long totalBytes = 0;
		String line;
		String nl = "\r\n";
		StringBuffer buff = new StringBuffer ();
		BackupRecord backupRecord;

		String result = (isSuccess)? " and completed successfully " : " but encountered one or more errors ";
		buff.append ("Backup started on ")
			.append (FileUtils.formatDateTime(startTime))
			.append (result)
			.append ("in ")
			.append (FileUtils.formatDuration(value))
			.append(nl).append(nl);

		if (log != null) {
			try {
				DataInputStream dis = new DataInputStream (new BufferedInputStream(new FileInputStream(log)));

				while (true) {
					try { line = dis.readUTF();
					} catch (EOFException e) {
						dis.close();
						break;
					}
					if (line == null) {
						continue;
					}

					backupRecord = new BackupRecord();
					// Lines with fewer than three fields are skipped and add nothing to the total.
					if (!backupRecord.parseLine(line)) {
						continue;
					}

					// type 2 marks a file without changes
					if (excludeUnchangedFiles && backupRecord.getType() == 2) {
						continue;
					}

					// type 6 marks an error entry
					if (backupRecord.getType() == 6) {
						// Error entries lead with their label and omit the size, e.g. "Error -
						// name" instead of "name - label - 120 bytes".
						buff.append(backupRecord.describeType())
						    .append (" - ")
						    .append (backupRecord.getName())
						    .append(nl);
					} else {
					    buff.append (backupRecord.getName())
					    	.append (" - ")
					    	.append (backupRecord.describeType())
					    	.append (" - ")
					    	.append (backupRecord.getSize())
					    	.append (" bytes")
					    	.append(nl);
					}

				    // Excluded unchanged entries never reach this step, so the total counts only
				    // listed records; e.g. records of 100 and 50 bytes give 150.
				    totalBytes += backupRecord.getSize();

				}
			} catch (Exception e) {
				Logger.logException (Logger.ERROR, this, e.getMessage(), e);
			}
		}


		buff.append(nl).append("").append(nl);
		buff.append("Total bytes transferred: ").append (FileUtils.formatByteSize(totalBytes));
		return buff.toString ();
	}
	

	/**
	 * Appends a run's log to logs/<profileID>.log in the config folder. The file is rotated to a
	 * single ".1" copy once it grows past max.log.file.size, which defaults to 5mb.
	 */
	public static void saveLog(String profileID, StringBuffer log) {
		File profileLogDir = new File(ClientEnvironment.getInstance().getConfigFolder(), "logs");
		if (!profileLogDir.exists()) profileLogDir.mkdirs();
		File profileLogFile = new File(profileLogDir, profileID + ".log");
		// The fallback 5L << 20 equals 5,242,880 bytes, which is the 5mb default.
		if (profileLogFile.exists() && profileLogFile.length() > ClientUtils.parseSize(System.getProperty("max.log.file.size", "5mb"), 5L << 20)) {
			File backupLogFile = new File(profileLogFile.getAbsolutePath() + ".1");
			if (backupLogFile.exists()) backupLogFile.delete();
			profileLogFile.renameTo(backupLogFile);
			// A new File is made for the original path, so the append after the rename goes to
			// that path again rather than to the renamed copy.
			profileLogFile = new File(profileLogDir, profileID + ".log");
		}
		FileUtils.appendToFile(profileLogFile, log.toString());
	}
}
