package com.velronia.syncrify.cache;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.FileCipher;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.syncrify.bean.DeletionDataHolder;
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
 * Keeps a per-user deletion file listing deleted items, and later removes items whose retention
 * has expired. Nothing is recorded or cleaned up unless a user id has been set, which leaves
 * enabled false when the job is not found.
 */
public final class DeleteManager {

	String userId;
	private PrintWriter writer = null;
	private boolean enabled = false;

	/**
	 * Creates a manager for the user that owns the given job.
	 * 
	 * @param jobId
	 */
	public DeleteManager(int jobId) {
		JobDataHolder jdh = JobRegistry.getInstance().getJob(jobId);
		if (jdh == null) {
			LoggingFW.log(30000, this, "Wanted to cleanup deleted files but could not locate the job for: " + jobId);
			return;
		}
		initialize(jdh.getUserEmail());
	}

	/**
	 * Creates a manager for the given user.
	 * @param userId
	 */
	public DeleteManager(String userId) {
		initialize(userId);
	}
 
	/**
	 * Appends one record for the given item to the user's deletion file. The writer is opened
	 * lazily on first use and stays open until closeWriter is called. If it cannot be opened, the
	 * record is dropped and only logged.
	 */
	public final void recordDeletion(File delFile, int retentionDays) {

		if (!this.enabled) {
			return;
		}

		if (this.writer == null) {
			File deletionFile = getDeletionFile();
			try {

				// Open a writer with the append flag set to true so we
				// keep on appending to the same file
				FileWriter tw = new FileWriter(deletionFile, true);
				this.writer = new PrintWriter(tw);

			} catch (Exception e) {
				LoggingFW.log(40000, "DeleteManager", "Unable to open a print writer for: " + deletionFile
						+ ". Error: " + e.getMessage());
				return;
			}
		}

		// The file's modification time is captured now, so cleanup can later tell whether the item
		// was touched again after its deletion was recorded.
		DeletionDataHolder ddh = new DeletionDataHolder(retentionDays, delFile
				.lastModified(), delFile.getAbsolutePath());
		ddh.writeToStream(this.writer);
	}

	/**
	 * Runs the cleanup on a new thread, so the caller does not wait for the scan and deletions.
	 */
	public final void startCleanup() {
		if (!this.enabled) {
			return;
		}
		CleanupTask ct = new CleanupTask(this);
		Thread th = new Thread(ct);
		th.start();
	}
	
	/**
	 * Creates a lock file next to the deletion file so that only one cleanup
	 * works on it at a time. A stale lock expires after one hour.
	 * @param deletionFile
	 * @return The lock file, or null if the lock could not be obtained
	 */
	private File acquireLock(File deletionFile) {
		File lockFile = new File(deletionFile.getAbsolutePath() + ".lock");
		// A lock older than 3600000 ms (one hour) counts as stale and is replaced. Any newer lock
		// means another cleanup is running.
		if (!lockFile.exists() || lockFile.lastModified() <= System.currentTimeMillis() - 3600000 ) {
			lockFile.delete();
		} else {
			return null;
		}
		
		try {
			// The return value of createNewFile is not checked, so two callers racing here can
			// both proceed.
			lockFile.createNewFile();
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to create DMLock file: " + e.getMessage());
			return null;
		}
		
		return lockFile;
	}
	
	/**
	 * The writer field is not cleared, so calling recordDeletion after this writes to a closed
	 * writer.
	 */
	public final void closeWriter() {
		if (this.writer == null) {
			return;
		}
		this.writer.close();	
	}

	/**
	 * Retrieves current deletion file of the user
	 * @return The file
	 */
	public final File getDeletionFile() {
		// The folder name is appended directly to the config folder path, so that path has to end
		// with a separator.
		File deletionFolder = new File(StaticConfig.getInstance().getConfigFolder() + "deletedFiles");
		if (!deletionFolder.exists()) {
			deletionFolder.mkdirs();
		}
		File deletionFile = new File(deletionFolder, this.userId + ".dat");
		return deletionFile;
	}

	/**
	 * Retrieves the entries of the user's deletion file whose paths still exist,
	 * without duplicates. The size of a directory is returned as a negative value.
	 * An empty list is returned if the retention period is disabled or the
	 * deletion file does not exist.
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public final List listDeletedFiles(boolean cleanup) {

		List deletedFiles = new ArrayList();
		
		int retentionPeriod = AppConfig.getInstance().getIntValue("deleteRetentionPeriod", 100);
		if (retentionPeriod <= 0) {
			return deletedFiles;
		}

		File deletionFile = getDeletionFile();
		if (!deletionFile.exists()) {
			return deletedFiles;
		}

		LineNumberReader reader;
		try {
			FileReader fr = new FileReader(deletionFile);
			reader = new LineNumberReader(fr);
			
			// We keep track of what we already added to the list to prevent duplicates
			Set alreadyAdded = new HashSet();			

			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().length() == 0) {
					continue;
				}
				DeletionDataHolder ddh = new DeletionDataHolder();
				try {
					ddh.readFromLine(line);
				} catch (InvalidInputException e) {
					LoggingFW.log(40000, "DeleteManager", "Invalid record encountered. " + e.getMessage());
					continue;
				}
				
				File local_File = new File(ddh.getAbsolutePath());
				
				// Skip items that no longer exist or were already added
				String uniqueId = ddh.getUniqueIdentifier();
				if (!local_File.exists() || alreadyAdded.contains(uniqueId)) {
					continue;
				}
				
				// Disk usage of a directory is returned as negative (invert)
				if (local_File.isDirectory()) {
					long size = FileCipher.directorySize(local_File, null);
					// For example, a directory of 5000 bytes is reported as -5000, so callers can
					// tell it apart from a file.
					ddh.setFileSize(size * -1);				
				} else {
					ddh.setFileSize(local_File.length());
				}
				
				alreadyAdded.add(uniqueId);
				deletedFiles.add(ddh);
			}
			// On an IOException the reader is not closed, and the entries gathered so far are
			// still returned.
			reader.close();
			fr.close();

		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}

		return deletedFiles;
	}
	
	private void initialize(String userId) {
		this.userId = userId;
		LoggingFW.log (10000, "DeleteManager", "Inside deleteManager. UserID: " + userId);
		this.enabled = true;
	}
	
	/**
	 * Returns true if any file below the given folder, including its sub folders,
	 * has been modified after the given time.
	 * @param tmp
	 * @param lastModified
	 */
	private boolean hasModifiedSince (File tmp, long lastModified) {

		if (!tmp.isDirectory()) {
			return false;
		}
		
		File[] files = tmp.listFiles();
		if (files == null) {
			return false;
		}
		for (int i = 0; i < files.length; i++) {
			
			if (files[i].isDirectory()) {
				boolean modifiedSubfolder = hasModifiedSince(files[i], lastModified);
				if (modifiedSubfolder) {
					return true;
				}
				
			} else if (files[i].lastModified() > lastModified) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Goes through the owner's deletion file, deletes the recorded items whose
	 * retention period has expired and keeps the remaining entries.
	 * @param owner
	 */
	static void runCleanup(DeleteManager owner) {

		// A retention period of zero or less disables cleanup altogether. In that case no items
		// are ever purged.
		int retentionPeriod = AppConfig.getInstance().getIntValue("deleteRetentionPeriod", 100);
		if (retentionPeriod <= 0) {
			return;
		}

		File deletionFile = owner.getDeletionFile();
		if (!deletionFile.exists()) {
			return;
		}
		File lockFile;
		if ((lockFile = owner.acquireLock(deletionFile)) == null) {
			LoggingFW.log(20000, owner, "Unable to obtain a lock on "+ deletionFile.getAbsolutePath() +".lock - skipping cleanup.");
			return;
		}
		long t1 = System.currentTimeMillis();
		// This timestamp is captured before reading, so that a record appended during the scan
		// prevents the rewrite below.
		long lastModified = deletionFile.lastModified();
		int index = 0, removedItems = 0;
		boolean diskChanged = false;
		
		try {

			// Create a temporary file that would hold the remaining records
			TempFileManager tfm = TempFileManager.getInstance();
			File tmpDeletionFile = tfm.createTempFile("delFL", false, null); 
			
			PrintWriter writer = null;

			// Read back the file again
			FileReader fr = new FileReader(deletionFile);
			LineNumberReader reader = new LineNumberReader(fr);
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().length() == 0) {
					continue;
				}
				DeletionDataHolder ddh = new DeletionDataHolder();
				try {
					ddh.readFromLine(line);
				} catch (InvalidInputException e) {
					LoggingFW.log(40000, "DeleteManager", "Invalid record encountered. " + e.getMessage());
					continue;
				}
				
				index++;
				
				// We will renew the lock file every 200 control records
				if (index % 200 == 0) {
					lockFile.setLastModified(System.currentTimeMillis());	
				}
				
				File tmpFile = new File (ddh.getAbsolutePath());

				// If source file does not exist, we should remove it from the list 
				if (!tmpFile.exists()) {	
					// This count, together with index, decides whether the whole file can be
					// deleted when nothing is kept.
					removedItems++;
					continue;
				}

				if (tmpFile.isFile()) {
				
					// Skip the file if it was modified more than 4000 ms after the recorded time
					if (ddh.getLastModified() + 4000 < tmpFile.lastModified()) {
						continue;
					}
				
				} else if (tmpFile.isDirectory()) {
					if (owner.hasModifiedSince(tmpFile, ddh.getLastModified() + 4000)) {
						continue;
					}
				}
				
				// Do we have to delete or keep this item in the list
				if (ddh.getInsertionDate () < System.currentTimeMillis() - ((1000L * 60 * 60 * 24)*ddh.getNumberOfDaysToRetain())) {
					// Versions are removed before the item itself.
					VersionManager2.deleteVersions (tmpFile);

					if (tmpFile.isFile()) {
						tmpFile.delete();
					} else if (tmpFile.isDirectory()) {
						GenericUtils.deleteRecursively(tmpFile);
					}
					diskChanged = true;
					removedItems++;
				} else {
					
					// Save this item and continue
					if (writer == null) {
						writer = new PrintWriter (tmpDeletionFile, "UTF-8");	
					}
					ddh.writeToStream(writer);
				}
			}
			reader.close();
			fr.close();

			if (writer != null) {
				writer.close();

				// Replace the deletion file only if it has not changed meanwhile; otherwise
				// the cleanup is redone next time.
				if (deletionFile.lastModified() == lastModified) {
					if (deletionFile.delete()) {
						
						if (!RegexUtil.getInstance().renameFile(tmpDeletionFile, deletionFile)) {
							LoggingFW.log(40000, "DeleteManager", "Unable to rename "+ tmpDeletionFile.getAbsolutePath() + " to "+ deletionFile.getAbsolutePath());
						}
						
					} else {
						LoggingFW.log(40000, "DeleteManager", "Unable to delete " + deletionFile.getAbsolutePath());
					}
				}
			} else { 
				// If all the content were old and removed, delete the file
				if (index == removedItems) {		
					deletionFile.delete();
				}
			}
			
			// Re-calculate disk usage IF there are changes to it and also... if it is enabled
			if (diskChanged && !AppConfig.getInstance().getBooleanValue("SkipDiskUsageCalcAfterCleanup")) {
				UserManager um = UserManagerFactory.getInstance().createUserManager();
				DefaultUserHolder duh = um.fetchUserHolder(owner.userId, null);
				if (duh != null) {
					DiskUsageCalculator duc = new DiskUsageCalculator();
					duc.updateDiskUsageAsync(duh, false);				
				} else {
					LoggingFW.log(40000, owner, "Cannot compute disk usage. Unable to fetch a user: " + owner.userId);
				}
			}
	
		} catch (Throwable t) {
			LoggingFW.log(40000, "DeleteManager", t.getMessage(), t);
		} finally {
			// The lock is always released, even after a failure.
			lockFile.delete();
			
			// Log how long the cleanup took
			LoggingFW.log(10000, "DeleteManager", "DR cleanup completed in " + GenericUtils.formatDuration(System.currentTimeMillis() - t1));
		}
	}
}
