package com.velronia.syncrify.core;

import com.velronia.commons.util.GenericUtils;
import com.velronia.archive.ZipArchiver;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Backs up the config folder into a zip archive in its "archives" subfolder, at most once a day.
 */
public abstract class ConfigBackup {
	public final void backupConfigFolder() {
		File cf = getConfigDir();
		File archive = new File(cf, "archives");
		if ( archive.exists() == false)
			archive.mkdirs();
		
		// The file is named after today's date stamp, so at most one archive exists per stamp.
		File target = new File(archive.getAbsolutePath() + GenericUtils.FILE_SEPARATOR + GenericUtils.getDateStamp() + ".zip");
		
		boolean doBackup = false;
		if ( target.exists() == false)
			doBackup = true;
		else if ( target.lastModified() < System.currentTimeMillis() - (1000L*60L*60L*24L))
			doBackup = true;
		
		if (doBackup) {
			try {
				// Only files accepted by getBackupFilter() go into the archive.
				ZipArchiver.zipDirectory(cf.getAbsolutePath(), target.getAbsolutePath(), getBackupFilter());
			} catch (Exception e) {

				LoggingFW.log(LoggingFW.ERROR, this, "Unable to backup config folder. " + e.getMessage());
			} 
		}
	}

	/**
	 * Returns a filename filter. This will help us filter unwanted content from the config folder.
	 */
	protected abstract FilenameFilter getBackupFilter();
	
	/**
	 * Returns the config folder 
	 */
	protected abstract File getConfigDir();
}
