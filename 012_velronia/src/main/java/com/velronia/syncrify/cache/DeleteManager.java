package com.velronia.syncrify.cache;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.FileCipher;
import com.velronia.commons.util.FormatUtil;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.syncrify.bean.DeletionDataHolder;
import com.velronia.syncrify.dr.DrBackupManager;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class keeps track of the files/folders that were deleted by each user.
 * Data captured here will then be used to cleanup deleted files at the user
 * level.
 * 
 */
public final class DeleteManager {
	String userId;
	private PrintWriter deletionWriter = null;
	/**
	 * Stays false when the constructor cannot find the job, so recordDeletion and startCleanup
	 * then do nothing and userId stays null.
	 */
	private boolean enabled = false;

	/**
	 * Constructs a new delete manager based on the user of the specified job
	 * 
	 * @param jobId job id from the registry
	 */
	public DeleteManager(int jobId) {
		JobDataHolder job = null;

		// An unknown job id leaves this manager disabled instead of throwing.
		if ((job = JobRegistry.getInstance().getJob(jobId)) == null) {
			LoggingFW.log(
					LoggingFW.WARN,
					this,
					"Wanted to cleanup deleted files but could not locate the job for: " + jobId);
			return;
		}
		initialize(job.getUserEmail());
	}

	/**
	 * Constructs a new delete manager based on the specified user id
	 * 
	 * @param userId
	 */
	public DeleteManager(String userId) {
		initialize(userId);
	}

	/**
	 * Whenever we delete something, we will make a note of that
	 * 
	 * @param path physical path that we deleted from the disk.
	 * @param days number of days to retain the notes
	 */
	public final void recordDeletion(File path, int days) {
		if (!enabled) {
			return;
		}

		// Do we need to open deletion record file?
		if (deletionWriter == null) {
			File deleteFile = getDataFile();
			try {
				// Opened in append mode so records from earlier runs stay in the file. The writer
				// is opened on the first deletion and reused until closeWriter.
				FileWriter fw = new FileWriter(deleteFile, true);
				deletionWriter = new PrintWriter(fw);
			} catch (Exception e) {
				LoggingFW.log(LoggingFW.ERROR, "DeleteManager",
						"Unable to open a print writer for: " + deleteFile + ". Error: " + e.getMessage());
				// The record for this item is dropped. The writer is still null, so the next call
				// tries to open the file again.
				return;
			}
		}

		// Write one line for this deleted item
		DeletionDataHolder ddh = new DeletionDataHolder(days, path.lastModified(), path.getAbsolutePath());
		ddh.writeToStream(deletionWriter);
	}

	/**
	 * Starts cleaning up expired deleted items in a separate thread.
	 */
	public final void startCleanup() {
		if (!enabled) {
			return;
		}

		Runnable r = new CleanupTask(this);
		new Thread(r).start();
	}

	/**
	 * Creates a lock file next to the data file. Returns null if a lock file
	 * younger than one hour already exists or if the lock file cannot be
	 * created.
	 * 
	 * @param dataFile to create lock file for
	 */
	private File createLockFile(File dataFile) {

		File lockFile = new File(dataFile.getAbsolutePath() + ".lock");
		// A lock younger than one hour (3,600,000 ms) is taken to belong to a running cleanup. An
		// older one is treated as stale and replaced. Cleanup touches the lock every 200 records
		// to keep it inside that hour.
		if (lockFile.exists() && lockFile.lastModified() > System.currentTimeMillis() - (60 * 60 * 1000)) {
			return null;
		}

		// Need to create a lock file
		lockFile.delete();
		try {
			lockFile.createNewFile();
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to create DMLock file: " + e.getMessage());
			return null;
		}
		return lockFile;
	}

	/**
	 * Deletes the specified path and logs the outcome
	 * 
	 * @param path physical path
	 * @param days days to retain 
	 */
	public final void logDeletion(File path, int days) {
		String filePath = path.getAbsolutePath();
		String logContent = ", retention = " + days + ", User = " + this.userId + ", File = " + filePath;

		// A path that is neither a file nor a directory, for example one already gone, is not
		// logged at all.
		if (path.isFile()) {
			if (path.delete()) {
				// The tag tells file from directory and success from failure; the rest of the line
				// is the same in all four cases.
				LoggingFW.log(LoggingFW.DEBUG, "DeletionLog", "[SFD]" + logContent);
			} else {
				LoggingFW.log(LoggingFW.DEBUG, "DeletionLog", "[FFD]" + logContent);
			}

		} else if (path.isDirectory()) {
			if (FormatUtil.deleteDirectory(path)) {
				LoggingFW.log(LoggingFW.DEBUG, "DeletionLog", "[SDD]" + logContent);
			} else {
				LoggingFW.log(LoggingFW.DEBUG, "DeletionLog", "[FDD]" + logContent);
			}
		}
	}

	/**
	 * Writer must be closed because all the writes are stored in the buffers
	 */
	public final void closeWriter() {
		if (deletionWriter == null) {
			return;
		}
		deletionWriter.close();
	}

	/**
	 * Returns physical file which serves as a database and stores all deleted
	 * items for this particular user.
	 * 
	 * @return file
	 */
	public final File getDataFile() {
		// The folder name is appended without a separator, so the configured folder is expected to
		// end with one.
		File folder = new File(StaticConfig.getInstance().getConfigFolder() + "deletedFiles");
		if (!folder.exists()) {
			folder.mkdirs();
		}
		// There is one data file per user. For example, user id "u42" gives deletedFiles/u42.dat.
		return new File(folder, userId + ".dat");
	}

	/**
	 * Loads the deleted files and folders from the delete cache that still
	 * exist on the disk, each with its computed size.
	 * 
	 * @param retainRecord unused
	 * @return list
	 */
	public final List loadDeletedFiles(boolean retainRecord) {
		List dee = new ArrayList();

		// If retention period is zero, the user do not care about cleaning up
		// deleted items
		int retentionPeriod = AppConfig.getInstance().getIntValue("deleteRetentionPeriod", 100);
		// Zero or a negative value turns the feature off, and the list is returned empty.
		if (retentionPeriod <= 0) {
			return dee;
		}

		// Does the cleanup file exist?
		File deleteFile = getDataFile();
		if (!deleteFile.exists()) {
			return dee;
		}

		try {
			FileReader fr = new FileReader(deleteFile);
			LineNumberReader lnr = new LineNumberReader(fr);
			String line = null;
			DeletionDataHolder ad = null;

			// Collect the existing items and calculate the size of each one
			Set hasBeenAddedCache = new HashSet();
			while ((line = lnr.readLine()) != null) {
				if (line.trim().length() == 0) {
					continue;
				}
				// Create a holder for the data and add it to array
				ad = new DeletionDataHolder();
				try {
					ad.readFromLine(line);
				} catch (InvalidInputException iie) {
					LoggingFW.log(LoggingFW.ERROR, "DeleteManager", "Invalid record encountered. "
							+ iie.getMessage());
					continue;
				}

				// Does this folder still exist?
				File sourceFolder = new File(ad.getAbsolutePath());
				// Records for items no longer on disk are skipped here. cleanupDeletedFiles later
				// drops them from the file.
				if (!sourceFolder.exists()) {
					continue;
				}

				// The same item may be recorded several times in the delete
				// file; add it only once
				if (hasBeenAddedCache.contains(ad.getUniqueIdentifier())) {
					continue;
				}

				// Compute size
				if (sourceFolder.isDirectory()) {
					long size = FileCipher.directorySize(sourceFolder, null);
					// Directory sizes are stored negated so that the sign marks a directory. For
					// example, a 5,000-byte folder gets -5000.
					ad.setFileSize(-1 * size);
				} else {
					ad.setFileSize(sourceFolder.length());
				}

				// Only records that passed the checks above go into the set, so the first valid
				// record for an item wins.
				hasBeenAddedCache.add(ad.getUniqueIdentifier());
				dee.add(ad);
			}
			lnr.close();
			fr.close();

		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
		}
		return dee;
	}

	/**
	 * Initializes this object with userId. This is the last stop, all other
	 * services delegate to this method
	 * 
	 * @param userId
	 */
	private void initialize(String userId) {
		this.userId = userId;
		LoggingFW.log(LoggingFW.DEBUG, "DeleteManager", "Inside deleteManager. UserID: " + userId);
		this.enabled = true;
	}

	/**
	 * Returns true if there was a change in the specified folder. Returns
	 * false, otherwise.
	 * 
	 * @param folder folder to start the calculation for
	 * @param since cut off time
	 * @return boolean true if something was changed
	 */
	private boolean hasModifiedSince(File folder, long since) {
		// Only file timestamps are compared, not those of the folders themselves. Returns on the
		// first newer file. An empty or unreadable tree gives false.
		boolean nestedTrue = false;

		// We are only interested in folders
		if (!folder.isDirectory()) {
			return false;
		}

		File[] folders = folder.listFiles();
		if (folders == null) {
			return false;
		}

		for (int i = 0; i < folders.length; i++) {
			if (folders[i].isDirectory()) {
				nestedTrue = hasModifiedSince(folders[i], since);
				if (nestedTrue) {
					return true;
				}
			} else {
				// Is this file new enough?
				if (folders[i].lastModified() > since) {
					return true;
				}
				// Continue processing more files in this folder
			}
		}
		return false;
	}

	/**
	 * Goes through the deletion records of the user and physically removes
	 * items whose retention period has expired. Records that are still within
	 * their retention period are written back to the data file.
	 * 
	 * @param manager delete manager to clean up for
	 */
	static void cleanupDeletedFiles(DeleteManager manager) {
		// The global setting only switches cleanup on or off here. Expiry uses the days stored in
		// each record.
		int retentionPeriod = AppConfig.getInstance().getIntValue("deleteRetentionPeriod", 100);
		if (retentionPeriod <= 0) {
			return;
		}

		File dataFile = manager.getDataFile();
		if (!dataFile.exists()) {
			return;
		}

		File lockFile = manager.createLockFile(dataFile);
		if (lockFile == null) {
			LoggingFW.log(LoggingFW.INFO, manager, "Unable to obtain a lock on " + dataFile.getAbsolutePath()
					+ ".lock - skipping cleanup.");
			return;
		}

		long startTime = System.currentTimeMillis();
		// Captured before reading so that an append during the run, which changes the timestamp,
		// stops the rewrite at the end.
		long lastModified = dataFile.lastModified();
		int recordCount = 0;
		int removedCount = 0;
		boolean deletedSomething = false;
		try {
			File tempFile = TempFileManager.getInstance().createTempFile("delFL", false, null);
			PrintWriter writer = null;
			FileReader fr = new FileReader(dataFile);
			LineNumberReader lnr = new LineNumberReader(fr);
			String line = null;
			while ((line = lnr.readLine()) != null) {
				if (line.trim().length() == 0) {
					continue;
				}
				DeletionDataHolder ddh = new DeletionDataHolder();
				try {
					ddh.readFromLine(line);
				} catch (InvalidInputException iie) {
					LoggingFW.log(LoggingFW.ERROR, "DeleteManager", "Invalid record encountered. "
							+ iie.getMessage());
					continue;
				}
				recordCount++;

				// Keep the lock file fresh during long runs
				if (recordCount % 200 == 0) {
					// Refreshing every 200 records keeps the lock younger than the one-hour limit
					// in createLockFile.
					lockFile.setLastModified(System.currentTimeMillis());
				}

				File item = new File(ddh.getAbsolutePath());
				if (!item.exists()) {
					// A missing item counts as removed and is not written back, so its record
					// disappears.
					removedCount++;
					continue;
				}

				// Skip items that were changed after they were recorded
				if (item.isFile() ? ddh.getLastModified() + 4000L < item.lastModified()
						: item.isDirectory() && manager.hasModifiedSince(item, ddh.getLastModified() + 4000L)) {
					continue;
				}

				// Has the retention period expired?
				if (ddh.getInsertionDate() < System.currentTimeMillis() - 86400000L * ddh.getNumberOfDaysToRetain()) {
					// Called before logDeletion, while the item still exists on disk.
					DrBackupManager.getInstance().backupFileToSlaves(item);
					manager.logDeletion(item, ddh.getNumberOfDaysToRetain());
					deletedSomething = true;
					removedCount++;
					continue;
				}

				// Keep this record
				if (writer == null) {
					// The temp file is only written when at least one record is kept.
					writer = new PrintWriter(tempFile, "UTF-8");
				}
				ddh.writeToStream(writer);
			}
			lnr.close();
			fr.close();

			if (writer != null) {
				writer.close();

				// Replace the data file only if it was not changed meanwhile
				if (dataFile.lastModified() == lastModified) {
					if (dataFile.delete()) {
						if (!GenericUtils.renameFile(tempFile, dataFile)) {
							LoggingFW.log(LoggingFW.ERROR, "DeleteManager", "Unable to rename " + tempFile.getAbsolutePath()
									+ " to " + dataFile.getAbsolutePath());
						}
					} else {
						LoggingFW.log(LoggingFW.ERROR, "DeleteManager", "Unable to delete " + dataFile.getAbsolutePath());
					}
				}
			} else if (recordCount == removedCount) {
				dataFile.delete();
			}

			// Recalculate disk usage of the user after deleting something
			if (deletedSomething && !AppConfig.getInstance().getBooleanValue("SkipDiskUsageCalcAfterCleanup")) {
				UserManager um = UserManagerFactory.getInstance().createUserManager();
				DefaultUserHolder userHolder = um.fetchUserHolder(manager.userId, null);
				if (userHolder != null) {
					new DiskUsageCalculator().updateDiskUsageAsync(userHolder, false);
				} else {
					LoggingFW.log(LoggingFW.ERROR, manager, "Cannot compute disk usage. Unable to fetch a user: "
							+ manager.userId);
				}
			}
		} catch (Throwable e) {
			LoggingFW.log(LoggingFW.ERROR, "DeleteManager", e.getMessage(), e);
		} finally {
			// Released in finally so that a failed run does not block the next one for an hour.
			lockFile.delete();
			LoggingFW.log(LoggingFW.DEBUG, "DeleteManager", "DR cleanup completed in "
					+ FormatUtil.formatDuration(System.currentTimeMillis() - startTime));
		}
	}
}
