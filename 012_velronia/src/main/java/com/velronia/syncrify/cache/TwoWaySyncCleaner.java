package com.velronia.syncrify.cache;

import com.velronia.commons.util.FormatUtil;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileFilter;
import java.util.Properties;

/**
 * Deletes two way sync record files whose creation date is older than a
 * given deadline.
 * 
 */
public final class TwoWaySyncCleaner {
	private FileFilter fileFilter;

	/**
	 * Deletes the matching files in the specified folder that are older than
	 * the specified deadline relative to current date.
	 * 
	 * @param folder folder
	 * @param deadline a threshold in milliseconds to delete things that are
	 * older than
	 */
	public final void deleteOlderThan(File folder, long deadline) {

		// Create the file filter on first use
		if (fileFilter == null) {
			// The filter is created once per instance and reused on later calls.
			fileFilter = new DeletedFileFilter();
		}

		// Any files to delete in this folder?
		File[] twsFiles = folder.listFiles(fileFilter);
		// listFiles returns null when the folder is missing or cannot be read. Nothing is deleted
		// then.
		if (twsFiles == null) {
			return;
		}

		// Delete them if they are older enough
		for (int i = 0; i < twsFiles.length; i++) {
			Properties fileProps = GenericUtils.loadProperties(twsFiles[i]);

			// Now decide if we should delete this file or not?
			try {
				// A missing creationDate defaults to now, so that file is never old enough and is
				// kept. An unparseable value is logged and the file is kept.
				long creationDate = Long.parseLong(fileProps.getProperty("creationDate",
						System.currentTimeMillis() + ""));
				// For example, a deadline of 86,400,000 deletes files created more than one day
				// ago.
				if (creationDate < System.currentTimeMillis() - deadline) {
					LoggingFW.log(
							LoggingFW.DEBUG,
							"TwoWaySyncDelete",
							"Deleting/cleaning up:  " + twsFiles[i].getAbsolutePath()
									+ ". Creation Date: " + creationDate + " ("
									+ FormatUtil.formatDate(creationDate)
									+ ") - Deadline = " + deadline);
					twsFiles[i].delete();
				}
			} catch (Exception e) {
				LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
			}
		}
	}
}
