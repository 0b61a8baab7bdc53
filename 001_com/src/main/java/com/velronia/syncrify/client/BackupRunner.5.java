package com.velronia.syncrify.client;

import fileops.FileAccessChecker;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import core.LogSource;
import errors.RecordParseException;
import helpers.AddressUtils;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.List;
import logging.Logger;
import app.build.ServerInfo;
import app.sysutil.FileEncryptor;
import com.velronia.crypto.FileUtils;
import app.crypt.TempFileManager;
import util.ZipWriter;

/**
 * Handles the actual backup/restore operation.
 * 
 */
public final class BackupRunner implements LogSource, JobHandler {
	/**
	 * The maximum size of a single file part, in bytes. It can be configured by using a VM parameter called
	 * -Dmax.file.part=xxxxx. The default is 1TB.
	 * 
	 */
	private static long maxFilePartSize = Long.parseLong(System.getProperty("max.file.part", "1099511627776"));

	private TransferStats transferStats = new TransferStats();

	private int serverBuildNumber = 433;
	private BackupProfile currentProfile = null;

	private int jobState = 1;

	private boolean cancelRequested = false;

	private boolean autoRetry = true;
	private boolean processing = false;
	private boolean serverRejected = false;
	private boolean folderCacheEnabled = false;
	private long totalBytes = 0;
	private String errorMessage;
	private int attemptCount = 0;

	private BackupResult backupQueue;

	private BackupResult cachedProfileData;

	private String extraSelectionFilter = "";
	private boolean paused = false;
	private boolean aborted = false;
	protected boolean quietMode = false;
	private BackupListener statusListener;

	/**
	 * Restores a single file, which has been selected by the user.
	 * 
	 * @param oneProfile
	 *            profile
	 * @param selectedFile
	 *            the file, which has been selected by the user
	 * @param logFile
	 *            the log-file object
	 * @param restoreTLF
	 *            a top-level folder that is added to the profile before restoring, or null
	 * @param password
	 *            the password used to decrypt the restored file, or null
	 * @return true if it was successful. Otherwise false
	 */
	public final boolean restoreSelectedFile(BackupProfile oneProfile, File selectedFile, DataOutputStream logFile,
			BackupFolder restoreTLF, String password) {
		int errorCode = -1;
		if (restoreTLF != null) {
			oneProfile.getFolders().add(restoreTLF);
		}
		boolean decrypt = password != null && password.length() > 0;
		String filePath = selectedFile.getAbsolutePath();
		File actualFile = selectedFile;
		if (decrypt && selectedFile.exists()) {
			// Transforming and renaming gives the file a new modification time. The old time is
			// put back after the rename so timestamp comparisons during the restore still match.
			long time = selectedFile.lastModified();
			FileEncryptor encryptor = new FileEncryptor();

			// The local file is put into encrypted form before the restore and turned back after
			// it. Between the two steps the restore sees the same form that the server stores.
			File dcryptedFile = new File(filePath + ".encrypted");
			try {
				// encrypt and rename
				encryptor.transform(selectedFile, dcryptedFile, password, true);
				// If the plain file cannot be deleted, the encrypted copy is left beside it under
				// the .encrypted name.
				boolean isDeleted = selectedFile.delete();
				if (isDeleted == false) {
					BackupLogEntry entry = new BackupLogEntry(Messages.getInstance().get("ERROR_UNABLE_TO_DELETE", filePath), 6, 0);
					entry.write(logFile, null);
					return false;
				}

				boolean renamed = dcryptedFile.renameTo(selectedFile);
				if (renamed == false) {
					BackupLogEntry entry = new BackupLogEntry(Messages.getInstance().get("ERROR_UNABLE_TO_RENAME", filePath), 6, 0);
					entry.write(logFile, null);
					return false;
				} else {
					selectedFile = new File(filePath); // file is renamed. Let's get another file handle
					selectedFile.setLastModified(time);
				}

			} catch (Throwable e) {
				BackupLogEntry entry = new BackupLogEntry(Messages.getInstance().get("ERROR_UNABLE_TO_ENCRYPT", filePath, e.getMessage()), 6, 0);
				entry.write(logFile, null);
				Logger.log(40000, this, "Unable to encrypt " + filePath + ". Error - " + e.getMessage());
				return false;
			}
		}

		File localTLF = actualFile;
		File restoreFilePath = selectedFile;
		boolean tdsSuccessful = true;

		BackupFolder tlf = oneProfile.findFolder(restoreFilePath);
		// A file outside every profile folder but inside a restore folder gets a temporary entry
		// with a blank filter and server path. This entry is not added to the profile.
		if (tlf == null && FileUtils.isRestoreFolder(restoreFilePath.getParentFile())) {
			tlf = new BackupFolder();
			tlf.setPath(restoreFilePath.getAbsolutePath());
			tlf.setSelectionFilter("");
			tlf.setServerPath("");
		}
		if (tlf == null) {
			Logger.log(40000, this, "Unable to find the selected file in the profile. Cannot continue.");
			tdsSuccessful = false;
		} else {
			int jobNumber = startBackupJob(oneProfile.getServerUrl(statusListener.getPreferredHostIndex()),
					oneProfile.getUserId(), oneProfile.getPassword(), 1, oneProfile.getClientName(),
					oneProfile.getName(), oneProfile.getArchiveDays(), oneProfile.getPriority(),
					oneProfile.getEncryptionMode(), null, true, 2, false, 2);
			// A negative job number means no job was started, so nothing is restored and
			// endBatchJob is not called.
			if (jobNumber < 0) {
				tdsSuccessful = false;
			} else {
				File localSrc = new File(tlf.getPath());
				BackupDefinition bdf = new BackupDefinition(serverBuildNumber, oneProfile, jobNumber,
						true, oneProfile.getUserId(), oneProfile.getPassword(), oneProfile.getName(),
						localSrc, oneProfile.getServerUrl(statusListener.getPreferredHostIndex()), "",
						tlf.getServerPath(), null, logFile, oneProfile.getClientName(), "", localSrc, false, false,
						-1, oneProfile.getRansomwarePrevention(), oneProfile.getEncryptionMode(), false);

				// A negative count marks a failed transfer. It is reported to the server as 0
				// bytes so the job is still ended.
				long bytesReceived = restoreWithPatching(bdf, restoreFilePath, localTLF, logFile);
				if (bytesReceived < 0) {
					Logger.log(40000, this, "Unable to restore " + restoreFilePath.getAbsolutePath());
					bytesReceived = 0;
				}

				endBatchJob(2, jobNumber, oneProfile.getServerUrl(statusListener.getPreferredHostIndex()), bytesReceived,
						oneProfile.getUserId(), oneProfile.getName());
			}
		}

		// This runs whether or not the restore succeeded, as long as the file exists. Only files
		// that detectType reports as type 1 are decrypted; other files are left as they are.
		if (decrypt && selectedFile.exists()) {
			// decrypt and rename
			boolean decryptSuccessful = false;
			FileEncryptor encryptor = new FileEncryptor();
			File dcryptedFile = new File(filePath + ".decrypted");
			try {
				int fileType = encryptor.detectType(selectedFile);
				if (fileType == 1) {
					long time = selectedFile.lastModified();
					encryptor.transform(selectedFile, dcryptedFile, password, false);
					boolean isDeleted = selectedFile.delete();
					if (isDeleted == false) {
						BackupLogEntry entry = new BackupLogEntry(Messages.getInstance().get("ERROR_UNABLE_TO_DELETE", filePath),
								6, 0);
						entry.write(logFile, null);
						return false;
					}

					decryptSuccessful = AddressUtils.getInstance().moveFile(dcryptedFile, selectedFile);

					if (decryptSuccessful == false) {
						BackupLogEntry entry = new BackupLogEntry(Messages.getInstance().get("ERROR_UNABLE_TO_RENAME", filePath),
								6, 0);
						entry.write(logFile, null);
						return false;
					} else {
						File selectedFile2 = new File(filePath); // file is
						// renamed.
						// Let's get another file handle
						selectedFile2.setLastModified(time);
					}
				}
			} catch (IOException e) {
				BackupLogEntry entry = new BackupLogEntry(Messages.getInstance().get("ERROR_UNABLE_TO_ENCRYPT", filePath, e.getMessage()),
						6, 0);
				entry.write(logFile, null);
				Logger.log(40000, this, "Unable to encrypt " + filePath + ". Error - " + e.getMessage());
				return false;
			} catch (RecordParseException e) {

				// Code 2: the file was encrypted with a password other than the one given

				if (e.getCode() == 2) {
					String message = "File " + filePath
							+ " was encrypted using a different password. You will have to manually decrypt it using the correct password.";
					Logger.log(40000, this, message);

					message = Messages.getInstance().get("ERROR_DECRYPTING_PWD_INCORRECT", filePath);
					BackupLogEntry entry = new BackupLogEntry(message, 6, 0);
					entry.write(logFile, null);
					return false;
				} else {
					// For any other parse code the partial .decrypted file is removed. The result
					// then depends only on tdsSuccessful.
					dcryptedFile.delete();
				}
			}
		}

		if (tdsSuccessful) {
			errorCode = 0;
		}

		// True only when the folder entry was found and the job was started. The number of bytes
		// received does not affect it.
		return errorCode == 0;
	}

	/**
	 * This function restores all or selected files and folders.
	 * 
	 * @param oneProfile
	 *            profile
	 * @param restoreTLF
	 *            the top-level folder of the selected file or folder
	 * @param selectedFile
	 *            the file or folder to restore
	 * @param result
	 *            restore parameters
	 * @param errorReason
	 *            receives the reason when the restore cannot be started
	 * @param selectedPlugin
	 *            the plugin selected by the user
	 * @return jobResult
	 */
	public final JobResult runSelectedRestore(BackupProfile oneProfile, File restoreTLF, File selectedFile,
			RestoreResults result, StringBuffer errorReason, RestorePlugin selectedPlugin) {
		File logFilePath = null;
		JobResult jobResult = null;
		DataOutputStream logFile;
		long start = System.currentTimeMillis();
		this.currentProfile = oneProfile;
		ServerInfo sInfo = this.fetchServerInfo(oneProfile.getServerUrl(statusListener.getPreferredHostIndex()));
		// Servers older than build 211 cannot restore a selection. The reason goes to errorReason
		// and an empty JobResult is returned.
		if (sInfo.getBuildNumber() < 211) {
			errorReason.append(Messages.getInstance().get("ERROR_FEATURE_NOT_SUPPORTED"));
			return new JobResult();
		}

		logFile = null;
		try {
			// A failure here is only logged, and logFile stays null.
			logFilePath = TempFileManager.getInstance().createTempFile("sLog");
			logFile = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(logFilePath)));
		} catch (IOException e) {
			Logger.log(40000, this, e.getMessage(), e);
		}

		ServerApiHelper serverApi = new ServerApiHelper();
		String pingURL = ServerApiHelper.buildUrl(oneProfile.getServerUrl(statusListener.getPreferredHostIndex()), "click");
		boolean licensed = registerWithServer(pingURL);
		// The license is checked before a job is started, so a rejected server leaves no open job.
		if (licensed == false) {
			errorReason.append("Server license is invalid/incomplete");
			return new JobResult();
		}

		// The running flag is set only after both early returns, so those returns never leave it
		// set. It is cleared after the log is closed.
		ActiveTaskRegistry.getInstance().setRunning(true);
		int jobNumber = startBackupJob(oneProfile.getServerUrl(statusListener.getPreferredHostIndex()), oneProfile.getUserId(), oneProfile.getPassword(),
				oneProfile.getFolders().size(), oneProfile.getClientName(), oneProfile.getName(), 0, oneProfile.getPriority(),
				oneProfile.getEncryptionMode(), logFile, true, 2, false, 1);
		statusListener.setLogFile(logFilePath);
		ActiveTaskRegistry.getInstance().setServerBuild(this.serverBuildNumber);

		FilenameFilter fileFilter = selectedPlugin == null ? null : selectedPlugin.getFileFilter();
		jobResult = pullFiles(jobNumber, 0, "", oneProfile, restoreTLF, selectedFile, result, logFile, fileFilter);

		/*
		 * Let the selected plugin run its restore step once the files are in place.
		 */
		if (jobResult.isSuccessful() && selectedPlugin != null) {
			// The plugin's restore step runs only after all files were pulled successfully. Its
			// failure is logged but does not change jobResult.
			StringBuffer errorBuffer = new StringBuffer();
			this.statusListener.displayStatus(Messages.getInstance().get("STS_RESTORING_ALONE", selectedPlugin.getName()));
			boolean tdsSuccess = selectedPlugin.run(2, RestorePlugin.ResultStatus.TDS_UNKNOW, errorBuffer,
					SyncrifyClient.getInstance());
			if (!tdsSuccess) {
				Logger.log(40000, this, "Unable to run plugin teardown. Error: " + errorBuffer.toString());
				BackupLogEntry logEntry = new BackupLogEntry(errorBuffer.toString(), 6, 0);
				logEntry.write(logFile, transferStats);
			}
		}
		try {
			logFile.close();
		} catch (IOException e) {
			Logger.log(40000, "SyncrifyClientBase", e.getMessage(), e);
		}

		ActiveTaskRegistry.getInstance().setRunning(false);
		long finish = System.currentTimeMillis();
		final String s_Finish = Messages.getInstance().get("STS_BACKUP_DONE", (FileUtils.formatDuration(finish - start)));
		statusListener.displayStatus(s_Finish);

		// tell server about it
		endBatchJob(2, jobNumber, oneProfile.getServerUrl(statusListener.getPreferredHostIndex()), 0, oneProfile.getUserId(),
				oneProfile.getName());

		// A failing listener is only logged so the job result is still returned.
		try {
			statusListener.restoreCompleted(jobResult.getFileCount(), jobResult.getByteCount(), finish - start, logFilePath);
		} catch (Throwable t) {
			Logger.log(40000, this, t.getMessage(), t);
		}

		return jobResult;
	}

	/**
	 * Backs up every top-level item of the profile and reports the finished job to the server.
	 * 
	 * @return the number of errors, or -1 if the backup did not run to the end
	 */
	private int backupProfileFiles(int jobId, BackupProfile thisProfile, DataOutputStream logFile,
			File oneBackupDefinition, File destinationFolder, File logPath, boolean recursive) {
		int errorCode = 0;

		// Changes the field itself, so the local cache stays off for later runs on this instance
		// too.
		if (this.folderCacheEnabled && thisProfile.isDeleteAfterBackup() == true) {
			Logger.log(20000, this, "Cannot use local cache since Delete File After Backup is enabled.");
			this.folderCacheEnabled = false;
		}
		if (this.folderCacheEnabled) {
			Logger.log(20000, this, "Using local cache");
		}

		// A job id of zero or less ends the method before anything is logged, run or saved.
		if (jobId <= 0) {
			return -1;
		}

		boolean ransomwareDetected = false;
		ActiveTaskRegistry.getInstance().setFolderCount(thisProfile.getFolders().size());

		/*
		 * Refuse to run when the last sync is older than 30 days and the profile uses any of the checked options.
		 */
		boolean process = true;
		// Checked only while attemptCount is below 2 and totalBytes is at or below now minus
		// 2592000000 ms (30 × 86,400,000 ms, which is 30 days). When that holds, a profile using
		// mirror deletes, archive days, create-missing-folders or cleanup rules does not run and
		// the result is -1.
		if (attemptCount < 2
				&& this.totalBytes <= (System.currentTimeMillis() - 2592000000L)) {
			if (thisProfile.isMirrorDeletes() || thisProfile.getArchiveDays() > 0 || thisProfile.isCreateMissingFolders()
					|| thisProfile.getCleanupRules().size() > 0) {
				String message = Messages.getInstance().get(Messages.getInstance().getErrorCheckKey(4));
				Logger.log(20000, this, message);
				BackupLogEntry logEntry = new BackupLogEntry(message, 6, 0);
				logEntry.write(logFile, transferStats);
				this.errorMessage = message;
				process = false;
				errorCode = -1;
				statusListener.displayError(errorMessage);
			}
		}
		if (process) {
			ServerPinger serverPinger = null;
			try {
				// keep pinging the server while files are being matched
				if (this.serverBuildNumber > 492) {
					serverPinger = new ServerPinger(jobId, 0, thisProfile.getServerUrl(statusListener.getPreferredHostIndex()));
					serverPinger.start();
					Logger.log(10000, "SyncrifyClientBase", "Pinging the server during matching process.");
				}

				runPlugins(thisProfile, destinationFolder, true, RestorePlugin.ResultStatus.TDS_UNKNOW, logFile);
			} finally {
				if (serverPinger != null) {
					serverPinger.stop();
				}
			}
			this.cachedProfileData = thisProfile.getRansomwareSnapshot();

			// Ransomware metadata is fetched only when prevention mode is not 2. Otherwise
			// backupQueue keeps its earlier value.
			if (thisProfile.getRansomwarePrevention() != 2) {
				this.backupQueue = fetchRansomwareMetadata(thisProfile);
			}

			/*
			 * Let's process each backup entry - one at a time.
			 */
			for (int i = 0; i < thisProfile.getFolders().size(); i++) {
				ActiveTaskRegistry.getInstance().setCurrentFolder(i + 1, ((BackupFolder) thisProfile.getFolders().get(i)).getPath());
				File oneBackupFolder = new File(((BackupFolder) thisProfile.getFolders().get(i)).getPath());

				boolean missing = false;
				// With no server path the item is treated as a single file: an empty file is
				// created with a time of 1000 ms after the epoch. Otherwise the item is a
				// directory and is created with mkdirs.
				if (!oneBackupFolder.exists() && thisProfile.isCreateMissingFolders() == true) {
					if (((BackupFolder) thisProfile.getFolders().get(i)).getServerPath() == null
							|| ((BackupFolder) thisProfile.getFolders().get(i)).getServerPath().length() == 0) {
						try {
							oneBackupFolder.createNewFile();
							oneBackupFolder.setLastModified(1000); // one
							// second
							// since
							// 1/1/1970
						} catch (IOException e) {
						}
					} else {
						oneBackupFolder.mkdirs();
					}
					missing = true;
				}

				// Items still absent are skipped. Only a failed creation is logged, and a folder
				// missing with the option off is skipped silently.
				if (!oneBackupFolder.exists()) {
					if (missing == true) {
						String message = Messages.getInstance().get("ERROR_FILE_NOT_FOUND", oneBackupFolder.getAbsolutePath());
						Logger.log(40000, this, message);
						BackupLogEntry logEntry = new BackupLogEntry(message, 6, 0);
						logEntry.write(logFile, this.transferStats);
					}
					continue;
				}

				// Uses continue rather than break, so once shouldAbort is true every remaining
				// folder is skipped one by one.
				if (thisProfile.isDisabled((BackupFolder) thisProfile.getFolders().get(i)) == true || shouldAbort()) {
					continue; // skip disabled folders
				}

				// When a definition file is given, only the top-level folder equal to
				// destinationFolder is processed. Single-file entries are never skipped here.
				if (((BackupFolder) thisProfile.getFolders().get(i)).isSingleFile() == false && oneBackupDefinition != null
						&& !oneBackupFolder.equals(destinationFolder)) {
					/*
					 * A file or folder was selected; skip top-level folders that do not hold it.
					 */
					Logger.log(10000, "SyncrifyClientBase",
							"Skipping " + oneBackupFolder.getAbsolutePath()
									+ ". Selected file does not belong in this top-level folder");
					continue;
				}

				FileAccessChecker sChecker = new FileAccessChecker();
				String errorCause = null;
				if ((errorCause = sChecker.checkReadAccess(oneBackupFolder)) != null) {
					String currentUser = System.getProperty("user.name", "Unknown");
					String message = "Read error 20015 occurred on folder "
							+ oneBackupFolder.getAbsolutePath() + " when accessed by " + currentUser
							+ ". Cause: " + errorCause + ".";
					Logger.log(40000, this, message);
					message = Messages.getInstance().get("ERROR_ACCESS_DENIED", oneBackupFolder.getAbsolutePath(),
							currentUser);
					BackupLogEntry logEntry = new BackupLogEntry(message, 6, 0);
					logEntry.write(logFile, this.transferStats);
					continue;
				}

				// The bait check covers only folders, and only when ransomware metadata was
				// fetched.
				if (backupQueue != null && ((BackupFolder) thisProfile.getFolders().get(i)).isSingleFile() == false
						&& checkForRansomwareBaitAndInform(oneBackupFolder, thisProfile.getRansomwareBait())) {
					// Nothing in this folder is backed up when ransomware is suspected
					String message = "Possible ransomware detected. Skipping backup for " + oneBackupFolder;
					BackupLogEntry logEntry = new BackupLogEntry(message, 6, 0);
					logEntry.write(logFile, this.transferStats);
					ransomwareDetected = true;
					continue;
				}

				this.autoRetry = thisProfile.isAutoRetry();
				this.aborted = thisProfile.isCreateMissingFolders();

				String serverPath = ((BackupFolder) thisProfile.getFolders().get(i)).getServerPath();
				String selectionFilter = ((BackupFolder) thisProfile.getFolders().get(i)).getSelectionFilter();
				// The extra filter is appended with a pipe. For example, "*.doc" plus "*.xls"
				// gives "*.doc|*.xls", and an empty folder filter is simply replaced.
				if (this.extraSelectionFilter != null && this.extraSelectionFilter.trim().length() > 0) {
					if (selectionFilter.length() == 0) {
						selectionFilter = this.extraSelectionFilter;
					} else {
						selectionFilter += "|" + this.extraSelectionFilter;
					}
				}

				/* Generate a server path for a folder that has none */
				if (oneBackupFolder.isDirectory()
						&& (serverPath == null || serverPath.trim().length() == 0)) {
					serverPath = BackupProfile.generateServerPath(oneBackupFolder, thisProfile.getFolders());
					Logger.log(30000, this,
							"Value for serverPath is blank for " + oneBackupFolder.getAbsolutePath()
									+ ". Will generate a name for this parameter. " + serverPath
									+ ". Profile has been modified");
					((BackupFolder) thisProfile.getFolders().get(i)).setServerPath(serverPath);
					thisProfile.setSaved(false);

				}

				/* Let's sync files within the folder/file */
				statusListener.updateCurrentlyRunningBackupIndex(i);
				thisProfile.save();
				boolean useVSS = thisProfile.isUseVss();
				// A single-file entry can switch VSS off even when the profile enables it.
				if (((BackupFolder) thisProfile.getFolders().get(i)).isSingleFile()
						&& ((BackupFolder) thisProfile.getFolders().get(i)).isVssDisabled()) {
					useVSS = false;
				}

				List<String> patterns = thisProfile.getExcludedPaths((BackupFolder) thisProfile.getFolders().get(i));
				boolean bSuccess = backupPath(thisProfile, jobId, thisProfile.getCompareMode(), thisProfile.getUserId(),
						thisProfile.getPassword(), thisProfile.getName(), oneBackupFolder,
						thisProfile.getServerUrl(statusListener.getPreferredHostIndex()), serverPath, patterns, logFile,
						thisProfile.getClientName(), selectionFilter, useVSS, thisProfile.getPriority(), i + 1,
						oneBackupDefinition, thisProfile.getRansomwarePrevention(), thisProfile.getEncryptionMode(),
						recursive);
				// A failed path or a server rejection stops the whole loop, and the result becomes
				// -1.
				if (bSuccess == false) {
					errorCode = -1;
					break;
				} else if (serverRejected) {
					errorCode = -1;
					statusListener.displayError(errorMessage);
					break;
				}
			}

			/* every folder is ready: switch ransomware prevention to active */
			if (backupQueue != null && backupQueue.expectedCount > 0 && backupQueue.readyCount == backupQueue.expectedCount) {
				backupQueue.state = BackupResult.State.ACTIVE; // update state before storing
				thisProfile.setRansomwareData(backupQueue.serialize());
				Logger.log(20000, this, "Switch ransomware prevention state to ACTIVE for profile: "
						+ thisProfile.getName());
			}

			runPlugins(thisProfile, destinationFolder, false, RestorePlugin.ResultStatus.TDS_UNKNOW, logFile);
			removeMarkedFolders(thisProfile);
		}

		// This method closes the caller's log stream, so the stream cannot be written after it
		// returns.
		if (logFile != null) {
			try {
				logFile.flush();
				logFile.close();
			} catch (IOException e) {
			} // ignore if unable to close
		}

		// let's save the current copy of the profile
		thisProfile.save();

		/* send notification */
		if (this.transferStats.errorCount == 0) {
			new EventNotifier().notifySuccess(101,
					"Backup for job number " + jobId + " finished successfully.");
		} else {
			new EventNotifier().notifyFailure(102,
					"Backup for job number " + jobId + " finished with " + this.transferStats.errorCount + " error(s)");
		}
		// Returns -1 when the run stopped early. Otherwise it returns the error count from
		// transferStats. The notification above uses only the error count.
		int errorCount = (errorCode >= 0 ? this.transferStats.errorCount : errorCode);

		/* Summary data to notify the server... */
		Logger.log(10000, "SyncrifyClientBase",
				"Total files: " + this.transferStats.fileCount + ", Total bytes: " + this.transferStats.byteCount);

		/*
		 * The summary report needs server build 540 or later.
		 */
		statusListener.displayStatus(Messages.getInstance().get("STS_GENERATING_SUMMARY"));
		String serverUrl = thisProfile.getServerUrl(statusListener.getPreferredHostIndex());
		File logCopy = null;
		if (this.serverBuildNumber >= 540) {
			try {
				/*
				 * A zipped copy of the log is sent. If the log file is gone afterwards, it is put back from the copy.
				 */
				long autoClearLog = thisProfile.getLogClearTime(System.currentTimeMillis());
				// Any clear time below -10 is sent as 0.
				autoClearLog = (autoClearLog < -10) ? 0 : autoClearLog;

				// The log is attached only when paused is set. A copy is zipped so the real log
				// file is not the one being read.
				if (this.paused) {
					logCopy = TempFileManager.getInstance().createTempFile("copy");
					AddressUtils.getInstance().copyFile(logPath, logCopy);

					File file = TempFileManager.getInstance().createTempFile("rsum", true, ".zip");

					ZipWriter zipper = new ZipWriter(file.getAbsolutePath(), true);
					zipper.setIncludeParent(false);
					zipper.addFile(logCopy.getAbsolutePath());
					zipper.close();

					Logger.log(10000, "SyncrifyClientBase",
							"Sending backup summary to the server along with the log. File exists: "
									+ logPath.exists() + ", size: " + logPath.length());
					submitSummaryFile(jobId, serverUrl, file, autoClearLog);

					Logger.log(10000, "SyncrifyClientBase", "Summary sent. File exists: " + logPath.exists()
							+ ", size: " + logPath.length());
					file.delete();

					// If the log vanished while the summary was sent, the copy is moved back into
					// its place and kept. Otherwise the copy is deleted.
					if (logCopy.exists()) {
						boolean deleteLogFile = true;
						if (!logPath.exists()) {
							Logger.log(10000, "SyncrifyClientBase",
									"Even work-around failed. Copying the file again. ");
							if (AddressUtils.getInstance().moveFile(logCopy, logPath)) {
								Logger.log(10000, "SyncrifyClientBase",
										"Work-around 2 - File renaming was successful");
								deleteLogFile = false;
							} else {
								Logger.log(10000, "SyncrifyClientBase", "Work-around 2 - Failed.");
							}
						}
						Logger.log(10000, "SyncrifyClientBase", "Log file work-around in action.");
						if (deleteLogFile) {
							logCopy.delete();
						} else {
							Logger.log(10000, this, "After 2nd work-around, the file exist: "
									+ logPath.exists() + ", size: " + logPath.length());
						}
					}
				} else {
					Logger.log(10000, "SyncrifyClientBase",
							"Sending backup log summary to the server WITHOUT the log.");
					submitSummaryFile(jobId, serverUrl, (File) null, autoClearLog);
				}
				Logger.log(10000, "SyncrifyClientBase", "Summary sent");
			} catch (Throwable t) {
				Logger.log(40000, this,
						"Unable to create a zipped file containing backup summary. " + t.getMessage());
			}
		}

		/* Retry once if the server did not accept the end-of-job request */
		boolean bComplete = endBatchJob(1, jobId,
				thisProfile.getServerUrl(statusListener.getPreferredHostIndex()), this.transferStats.byteCount,
				thisProfile.getUserId(), thisProfile.getName());
		if (!bComplete) {
			Logger.log(20000, this, "Unable to send end job request to the server. Will try again.");
			// try again
			endBatchJob(1, jobId,
					thisProfile.getServerUrl(statusListener.getPreferredHostIndex()), this.transferStats.byteCount,
					thisProfile.getUserId(), thisProfile.getName());
		}
		/*
		 * Report suspected ransomware to the server
		 */
		if (ransomwareDetected) {
			ServerApiHelper helper = new ServerApiHelper();
			helper.notifyRansomwareDetected(thisProfile);
		}

		return errorCount;
	}

}
