package com.velronia.syncrify.cache;

import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileFilter;
import java.util.Properties;

public final class DeletedFilesCleaner {
	
	private FileFilter deletedFileFilter;
	
	/**
	 * Deletes the two way sync deleted file and folder markers in the given folder
	 * whose creation date is older than maxAge milliseconds.
	 * 
	 * @param folder
	 * @param maxAge
	 */
	public final void cleanupExpired (File folder, long maxAge) {
		if (deletedFileFilter == null) {
			deletedFileFilter = new DeletedFileFilter();
		}

		// A null result, such as when the folder does not exist, means there is nothing to clean.
		File[] listFiles = folder.listFiles(deletedFileFilter);
		if (listFiles == null) {
			return;
		}
		for (int i = 0; i < listFiles.length; i++) {
			Properties props = GenericUtils.loadProperties(listFiles[i]);
			try {
				// A marker with no creationDate defaults to the current time, so it never counts
				// as expired. A non-numeric value is caught and logged per file.
				long dateDeleted = Long.parseLong(props.getProperty("creationDate", String.valueOf(System.currentTimeMillis()) ));
				// For example, a maxAge of 86400000 deletes markers created more than one day ago.
				if (dateDeleted < System.currentTimeMillis() - maxAge) {
					LoggingFW.log (LoggingFW.DEBUG, "TwoWaySyncDelete", "Deleting/cleaning up:  " + listFiles[i].getAbsolutePath() + ". Creation Date: " + dateDeleted + " (" + GenericUtils.formatDateTime(dateDeleted) + ") - Deadline = " + maxAge );
					listFiles[i].delete();
				}
			} catch (Exception e) {
				LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);	// Catch all exception...
			}
		}
	}
}
