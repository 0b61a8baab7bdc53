/*
 * Zips a configuration folder into the "archives" folder inside it, one zip named after
 * getDayName(). Subclasses choose the folder and the filter that picks the files.
 */
package com.velronia.syncrify.support2;

import com.velronia.archive.CommonUtils;
import com.velronia.archive.ZipArchiver;
import com.velronia.logging.ActivityLog;

import java.io.File;
import java.io.FilenameFilter;

public abstract class ConfigBackup {

	protected abstract FilenameFilter getBackupFilter();
	protected abstract File getConfigDir();

	public final void backupConfig() {
		File configDir = getConfigDir();
		File backupDir = new File(configDir, "archives");
		if (!backupDir.exists()) {
			backupDir.mkdirs();
		}
		
		File target = new File(backupDir.getAbsolutePath() + CommonUtils.FILE_SEPARATOR
				+ CommonUtils.getDayName() + ".zip");
		
		// Overwrite the file only once a day
		if (!target.exists() || target.lastModified() < System.currentTimeMillis() - 86400000 ) {
			// Runs only when the zip is missing or was last written more than 86,400,000 ms (24
			// hours) ago. A zip made within the last 24 hours is kept as it is.
			try {
				ZipArchiver.zipDirectory(configDir.getAbsolutePath(), target.getAbsolutePath(), getBackupFilter() );
			} catch (Exception e) {
				// Zip failures are logged rather than thrown, so the caller goes on without a
				// backup.
				ActivityLog.log(ActivityLog.ERROR, this, "Unable to backup config folder. " + e.getMessage() );
			}
		}
	}
}
