package com.velronia.syncrify.client;

import com.velronia.common.core.MessageLogger;
import com.velronia.circular.FileSplitter;
import com.velronia.archive.Base64;
import com.velronia.archive.FileEncryptor;
import com.velronia.archive.FileLocker;
import com.velronia.archive.GlobalUtils;
import com.velronia.archive.TempFileManager;
import com.velronia.logging.ActivityLog;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Interfaces with the Syncrify server for backup purposes.
 */
public final class BackupClient implements MessageLogger, ClientCallbacks {

	// Largest file that is sent in one piece; bigger files are split into parts.
	// Read from the max.file.part system property.
	private static long maxFilePartSize = Long.parseLong(System.getProperty("max.file.part", "1099511627776")); 

	/**
	 * Contains what happened.
	 */
	private ClientStatus stats = new ClientStatus();

	private int clientVersion = 433;

	private ClientProfile currentProfile = null;

	private boolean initialized = false;

	private boolean running = true;

	private int processedCount;

	private boolean active = false;

	protected boolean stopped = false;

	private ProgressReporter progressReporter;

	/**
	 * Backs up a single file or a whole directory, optionally through a VSS snapshot.
	 *
	 * @param fileOrDirectory a local file or directory to backup
	 * @param serverPath a remote directory; generated from the folder name when blank
	 * @return true if the backup succeeded
	 */
	public final boolean backupFileOrDirectory(final ClientProfile callingProfile, int jobNumber, boolean fullBackup,
			String userId, String password, String profileName,
			File fileOrDirectory, String targetDirectory, String serverPath,
			List excludeList, DataOutputStream outLog, String serverUrl, 
			String encryptionKey, boolean enableVSS, int backupMode, int compressionLevel, final File listFileFromServer, int skipMode, int skipLagMode, boolean moveFiles) {		

		// Only directories get a generated name: C:\data\photos becomes "photos". A single file
		// keeps whatever serverPath was passed.
		if (fileOrDirectory.isDirectory() && (serverPath == null || serverPath.trim().length() == 0) ){
			serverPath = fileOrDirectory.getName();
			ActivityLog.log(30000, this, "Value for serverPath is blank for " + fileOrDirectory.getAbsolutePath() + ". Will generate a name for this parameter. " + serverPath);
		}
		
		String urlToPing = buildBatchUrl(targetDirectory);
		
		// Set the VSS volume
		VSSAdapter vssAdapter = null;
		ProfileEntry volName = null;
		File fileToCheck = fileOrDirectory;
		boolean lastDriveBackup = false;


		// Activate VSS if asked by the user.
		if (enableVSS) {
			ActivityLog.log(10000, "SyncrifyClientBase", "Using VSS...");
			try {
				if(progressReporter!=null) progressReporter.showError(Messages.getInstance().getString("STS_INITIALIZING_VSS"));
				vssAdapter = new VSSAdapter();
				// The static flag makes VSS initialize once per process. It is set only after
				// initialize returns, so a failed attempt is retried on the next call.
				if (!VSSAdapter.initialized) {
					vssAdapter.initialize(true, true);
					VSSAdapter.initialized = true;
				}
				
				if (fileOrDirectory.isFile()) { // Came here to backup just one file (not a folder)...
					
					// A single file is snapshotted through its parent folder, then located by its
					// own name inside the snapshot volume.
					volName = vssAdapter.createVSSVolume(fileOrDirectory.getParentFile());
					fileToCheck = new File(volName.getName(), fileOrDirectory.getName());
				} else { // Its a folder...
					volName = vssAdapter.createVSSVolume(fileOrDirectory);
					
					// check if its the last (root) drive...
					if (GlobalUtils.isRootDirectory(fileOrDirectory)) {
						lastDriveBackup = true;
					}

					fileToCheck = new File(volName.getName() + "\\");
				}
				ActivityLog.log(20000, this, "Successfully created a VSS volume for " + fileOrDirectory.getAbsolutePath());
			} catch (SyncrifyClientException e) {
				ActivityLog.log(40000, this, "Unable to use VSS. " + e.getMessage());
				vssAdapter = null;
			} 
		}
		

		// Do the actual backup...

		boolean retVal = false;

		if (fileOrDirectory.isDirectory()) {
			// Its a directory...

			BackupJob job =
				new BackupJob(clientVersion, callingProfile, jobNumber, fullBackup, 
						userId, password, profileName,
						fileToCheck, targetDirectory, urlToPing, serverPath, excludeList,
						outLog, serverUrl, encryptionKey, fileOrDirectory, running, 
						active, compressionLevel, skipMode, skipLagMode, lastDriveBackup);

			job.prepare(listFileFromServer, moveFiles);

			// Scan the folder for changes and changed files...
			processedCount = 0;
			// The single-folder path needs clientVersion of at least 529 and
			// use.singleFolder.backup equal to "true", which is its default.
			if (clientVersion >= 529 && "true".equals(System.getProperty("use.singleFolder.backup", "true"))) {
				retVal = runBackupOperation(job);
			} else {
				retVal = sendFileListForMatching(job);	
			}

		} else {
			// Its a file.

			boolean checkFilePresence = true;
			boolean restoreFromArchive = false;
			boolean fileSkipped = false;

			// Ask the server how its copy compares to the local file.
			if (clientVersion >= 502) {

				int matchingCode = compareRemoteFile(jobNumber, userId, password, profileName, serverPath, fileToCheck, urlToPing, backupMode);

				if (matchingCode == 2) {
					// Nothing to send for this file.
					BackupLogEntry logEntry = new BackupLogEntry(fileToCheck.getAbsolutePath(), 2, 0L);
					logEntry.write(outLog, stats);
					fileSkipped = true;

				} else if (matchingCode == 1) {
					checkFilePresence = false;

				} else if (matchingCode == 4 && (skipMode == 2 || skipMode == 1)) {
					restoreFromArchive = true;
				}
			}

			if (fileSkipped) {
				retVal = true;
			} else {
				// The single-file job gets an empty encryption key. backupSingleFile therefore
				// never encrypts it, because a blank key skips that step.
				BackupJob singleFileBackupJob = 
					new BackupJob(clientVersion, callingProfile, jobNumber, fullBackup, 
							userId, password, profileName,
							null, targetDirectory, urlToPing, serverPath, null,
							outLog, serverUrl, "", fileOrDirectory, false, 
							false, compressionLevel, skipMode, skipLagMode, false);
				// Counted for both restore and upload, but not for files skipped by code 2.
				stats.filesProcessed++;

				if (restoreFromArchive) {

					long sizeRestored = restoreJob(singleFileBackupJob, fileToCheck, fileToCheck, outLog);
					BackupLogEntry logEntry;
					// A negative size means the restore failed. That is logged as type 6 with only
					// the file name, yet retVal is still true.
					if (sizeRestored >= 0L) {
						logEntry = new BackupLogEntry(fileToCheck.getAbsolutePath(), 5, sizeRestored);
					} else {
						logEntry = new BackupLogEntry(fileToCheck.getName(), 6, 0L);
					}
					logEntry.write(singleFileBackupJob.getOutputLog(), stats);
					// Update number of bytes transferred. 
					stats.bytesTransferred += logEntry.getSize();

					// Tells the monitor to update the display...
					progressReporter.updateFileStatus(fileToCheck.getAbsolutePath(), 5, sizeRestored);
					retVal = true;

				} else {
					// Single file backup...
					retVal = backupSingleFile(singleFileBackupJob, fileToCheck, checkFilePresence);
				}
			}

		}

		if (enableVSS && vssAdapter != null) {
			try {
				vssAdapter.releaseVSSVolume(volName);
			} catch (SyncrifyClientException e) {
				ActivityLog.log(40000, this, "Unable to release VSS: " + e.getMessage());
			}
		}


		// Return results:
		return retVal;
	}




	/**
	 * Backs up one file, encrypting it first when the job has an encryption key.
	 * Files larger than the maximum part size are split before they are sent.
	 * 
	 * @param job
	 * @param fileToBackup
	 * @param fileNotOnServer
	 * @return true if the file was handled successfully
	 */
	private boolean backupSingleFile(BackupJob job, File fileToBackup, boolean fileNotOnServer) {

		boolean requireCompression = job.isCompressionRequired();
		String userId = job.getUserId();
		String password = job.getPassword();
		String profileName = job.getProfileName();
		String remotePath = job.getRemotePath();
		File baseDirectory = job.getBaseDirectory();
		String baseUrl = job.getBaseUrl();
		String pingUserName = job.getPingUserName();
		DataOutputStream outLog = job.getOutputLog();
		String encryptionKey = job.getEncryptionKey();
		File listFileFromServer = job.getListFileFromServer();

		// The backup is skipped when skip mode is 2 and the flag is false, which happens only when
		// compareRemoteFile returned 1. With moveFiles set, the source is deleted and a type 4
		// entry is logged; otherwise nothing is written.
		if (job.getSkipMode() == 2 && fileToBackup.exists() && !fileNotOnServer) {
			if (job.isMoveFiles()) {
				// delete file from the source
				fileToBackup.delete();
				ActivityLog.log(10000, "SyncrifyClientBase", "Deleting from client: " + fileToBackup.getAbsolutePath());
				BackupLogEntry logEntry = new BackupLogEntry(fileToBackup.getAbsolutePath(), 4, 0L);
				logEntry.write(outLog, stats);
				return true;
			} else 
				return true;
		}

		// Tell user that the file does not exist...
		if (!fileToBackup.exists()) {
			ActivityLog.log(30000, this, "An expected file not found: " + fileToBackup.getAbsolutePath());
			BackupLogEntry logEntry = new BackupLogEntry("An expected file not found: " + fileToBackup.getAbsolutePath(), 6, 0L);
			logEntry.write(outLog, stats);
			return false;
		}

		File workFile = fileToBackup;
		boolean handleEncryptedFile = false;
		ActivityLog.log(10000, "SyncrifyClientBase", "Processing: " + fileToBackup.getAbsolutePath() + ", job number: " + job.getJobNumber());


		// If encryption is needed, create a temp file that is encrypted and use it.
		if (encryptionKey != null && encryptionKey.trim().length() > 0) {
			FileEncryptor cryptFile = new FileEncryptor();
			try {
				ActivityLog.log(10000, "SyncrifyClientBase", "Encrypting " + fileToBackup.getAbsolutePath());
				File encodedFile = TempFileManager.getInstance().newTempFile("encr");
				workFile = encodedFile;
				handleEncryptedFile = true;

				progressReporter.showError(Messages.getInstance().getFormatted("STS_ENCRYPTING", fileToBackup.getName()) + "...");
				cryptFile.transform(fileToBackup, encodedFile, encryptionKey, true);
				// The encrypted copy gets the source's modification time, so it carries the same
				// timestamp as the original.
				encodedFile.setLastModified(fileToBackup.lastModified());
			} catch (Throwable e) {
				ActivityLog.log(40000, this, "Unable to encrypt " + fileToBackup.getName() + ". " + e.getMessage());
				BackupLogEntry logEntry = new BackupLogEntry(Messages.getInstance().getFormatted("ERROR_UNABLE_TO_ENCRYPT", fileToBackup.getAbsolutePath(), e.getMessage()), 6, 0L);
				logEntry.write(outLog, stats);
				return false;
			}
		}


		try {

			// Lock file prior to processing
			if (ClientProfile2.getInstance().isLockFilesBeforeBackup()) {
				FileLocker fileLocker = new FileLocker();

				// When the profile requests it, a false result here aborts this file with a type 6
				// entry before anything is sent.
				if (!fileLocker.unlock(workFile)) {
					BackupLogEntry logEntry = new BackupLogEntry(Messages.getInstance().getFormatted("ERROR_UNABLE_TO_BACKUP", fileToBackup.getAbsolutePath(), "Unable to lock file prior to backup"), 6, 0L);
					logEntry.write(outLog, stats);
					return false;
				}

			}


			boolean retVal;

			// The size test uses the original file's length, not the encrypted work file. The
			// default threshold is 1099511627776 bytes (2^40), so splitting only happens when
			// max.file.part lowers it.
			if (fileToBackup.length() > maxFilePartSize) {
				retVal = splitAndUpload(job.getJobNumber(), requireCompression, userId, password, profileName, remotePath, baseDirectory, fileToBackup, workFile, baseUrl, pingUserName, outLog, listFileFromServer, fileNotOnServer);
			} else {
				retVal = patchFile(job.getJobNumber(), requireCompression, userId, password, profileName, remotePath, baseDirectory, fileToBackup, workFile, baseUrl, pingUserName, outLog, null, listFileFromServer, fileNotOnServer);
			}

			// The hash must be taken before the temporary encrypted file is deleted. The hash is
			// of the encrypted bytes, not the source file.
			if (handleEncryptedFile) {
				if (job.getClientProfile().isDeleteFilesAfterBackup()) {
					// For crypto, get the encrypted workfile and find out the hash of the encrypted workfile
					job.setFileHash(FileEncryptor.md5Hex(workFile));
				}
				workFile.delete();
			} 

			return retVal;
		} catch (Exception e) {
			ActivityLog.log(40000, this, e.getMessage());
			// If we fail to process, we should know why...
			BackupLogEntry logEntry = new BackupLogEntry(Messages.getInstance().getFormatted("ERROR_UNABLE_TO_BACKUP", fileToBackup.getAbsolutePath(), e.getMessage()), 6, 0L);
			logEntry.write(outLog, stats);
			return false;
		} catch (Throwable e) {
			ActivityLog.log(40000, this, e.getMessage(), e);
			BackupLogEntry logEntry = new BackupLogEntry(Messages.getInstance().getFormatted("ERROR_UNABLE_TO_BACKUP", fileToBackup.getAbsolutePath(), e.getMessage()), 6, 0L);
			logEntry.write(outLog, stats);
			return false;
		} finally {
			ActivityLog.log(10000, "SyncrifyClientBase", "Processing finished for: " + fileToBackup.getAbsolutePath() + ", job number: " + job.getJobNumber());
		}

	}




	/**
	 * Splits a large file on both the client and the server, uploads each part
	 * and then asks the server to rebuild the file from its parts.
	 *
	 * @param jobNumber
	 * @param requireCompression
	 * @param userId
	 * @param password
	 * @param profileName
	 * @param targetDirectory
	 * @param baseDirectory
	 * @param fileToBackup
	 * @param workFile
	 * @param serverUrl
	 * @param pingUserName
	 * @param outLog
	 * @param listFileFromServer
	 * @param fileNotOnServer
	 * @return true if all parts were sent and the server rebuilt the file
	 */
	private boolean splitAndUpload(int jobNumber, boolean requireCompression, 
			String userId, String password, String profileName, String targetDirectory,
			File baseDirectory, File fileToBackup, File workFile, String serverUrl, String pingUserName, 
			DataOutputStream outLog, File listFileFromServer, boolean fileNotOnServer) {

		String suffix = ".syn_part";

		ActivityLog.log(10000, "SyncrifyClientBase", "Have to split file into multiple chunks. File name: " + fileToBackup.getAbsolutePath() + ", server path = " + targetDirectory);

		Map serverParams = new HashMap(5);
		serverParams.put("uid", userId);
		serverParams.put("pwd", password);
		serverParams.put("pn", profileName);			
		try {
			// UTF-8 is always supported by the JVM, so the catch cannot leave fn or sp unset in
			// practice.
			serverParams.put("fn", new String(Base64.encode(fileToBackup.getName().getBytes("UTF-8"))));
			serverParams.put("sp", new String(Base64.encode(targetDirectory.getBytes("UTF-8"))));
		} catch (UnsupportedEncodingException uee) {
			// Ignore
		}
		serverParams.put("en", "true");
		serverParams.put("ji", String.valueOf(jobNumber));
		serverParams.put("ps", String.valueOf(maxFilePartSize));
		serverParams.put("st", "split");
		serverParams.put("sfx", suffix);

		// Max Parts
		new FileSplitter(null);
		// The part count comes from the work file, which may be the encrypted copy. Its length can
		// differ from the length that triggered the split.
		serverParams.put("mxp", String.valueOf(FileSplitter.countParts(workFile.length(), maxFilePartSize)));

		serverParams.put("operation", "fsplit");



		String urlToCall = (serverUrl.endsWith("/"))?serverUrl + "app":serverUrl + "/app";
		String serverResponse ;
		try{
			ActivityLog.log(10000, "SyncrifyClientBase", "Request sent to server to split files.");
			serverResponse = new SyncrifyHttpClient().sendRequest(urlToCall, serverParams);
		} catch (IOException ioe) {
			ActivityLog.log(40000, this, "Unable to split files on the server. " + ioe.getMessage());
			return false;
		}		
		if (serverResponse == null) {
			ActivityLog.log(40000, this, "Attempted to split file on the server but a null was recieved");
			return false;
		}


		String code = serverResponse.trim();
		ActivityLog.log(10000, "SyncrifyClientBase", "Server's response for splitting: " + code);
		// 001 is failure, 002 falls back to sending the whole work file in one piece, and 003
		// continues with splitting. Anything else is rejected.
		if (code.equals("001")) {
			ActivityLog.log(40000, this, "Unable to split file on the server. Code: " + code);
			return false;
		} else if (code.equals("002")) {
			ActivityLog.log(10000, "SyncrifyClientBase", "Need up upload entire file");
			return patchFile(jobNumber, requireCompression, userId, password, profileName, targetDirectory, baseDirectory, fileToBackup, workFile, serverUrl, pingUserName, outLog, null, listFileFromServer, fileNotOnServer);

		} else if (code.equals("003")) {

			// Code 003 received. Continue processing...

			FileSplitter sf = new FileSplitter(null);

			// Ping server while doing this long processing
			ServerPinger jcm = null;
			// Pinging is gated on clientVersion above 492.
			if (clientVersion > 492) {
				jcm = new ServerPinger(jobNumber, 12345L, pingUserName);
				jcm.startPinging();
				ActivityLog.log(10000, "SyncrifyClientBase", "Pinging the server during matching process.");
			} else {
				ActivityLog.log(10000, "SyncrifyClientBase", "Server build is less than 492. Cannot ping.");
			}

			// Split locally...

			int count = 0;
			List splittedFiles = null;


			try {
				logMessage(1, Messages.getInstance().getFormatted("STS_SPLITTING", fileToBackup.getName()));
				sf.setOutputDirectory(System.getProperty("java.io.tmpdir"));
				ActivityLog.log(10000, "SyncrifyClientBase", "Client will split files to " + sf.getOutputDirectory());
				// Old parts with this suffix are removed first, so the new list holds only parts
				// from this split.
				sf.removeExistingParts(workFile.getAbsolutePath(), suffix);
				splittedFiles = sf.split(workFile.getAbsolutePath(), maxFilePartSize, suffix, jobNumber, -1);
				count = splittedFiles.size();
				ActivityLog.log(10000, "SyncrifyClientBase", "Client splitting completed " + sf.getOutputDirectory());
			} catch (IOException e) {
				ActivityLog.log(40000, this, "Unable to split file on the client machine.");
				return false;
			} finally {
				// Pinging covers only the local split and stops even when it fails. The wait for
				// the server runs without it.
				if (jcm != null) {
					jcm.stopPinging();
				}
			}


			// Wait for the server to split file...
			try {
				// The server splits while the client splits locally; waiting only after the local
				// split lets both proceed at once.
				if (!waitForSplitting(urlToCall, serverParams)) {
					ActivityLog.log(40000, this, "Waited too long for the server to split " + fileToBackup.getName() + ". Giving up.");
					return false;
				}
				ActivityLog.log(10000, "SyncrifyClientBase", "Server splitting completed.");
			} catch (IOException ioe) {
				ActivityLog.log(40000, this, "Error occurred while waiting for the server to split files. " + ioe.getMessage(), ioe);
				return false;
			}

			// Check if everything went fine...
			if (count == 0 || splittedFiles == null) {
				ActivityLog.log(40000, this, "Local file splitting did not generate any parts.");
				return false;
			}


			// Now prepare for matching/uploading each file..
			ActivityLog.log(10000, "SyncrifyClientBase", "Successfully splitted files on both client and server.");

			List filesUploaded = new ArrayList(count);

			for (int index = 0; index < count; index++) {
				// Get the file name and perform necessary actions.
				File serverTempTargetFile = new File(fileToBackup.getAbsolutePath() + suffix + "_" + (index+1) + "of" + count);
				File localTempTargetFile = (File) splittedFiles.get(index);
				ActivityLog.log(10000, "SyncrifyClientBase", "Will upload: " + serverTempTargetFile.getAbsolutePath());

				// A part that fails is only logged; the remaining parts are still sent.
				if (!patchFile(jobNumber, requireCompression, userId, password, profileName, targetDirectory, baseDirectory, serverTempTargetFile, localTempTargetFile, serverUrl, pingUserName, null, filesUploaded, listFileFromServer, fileNotOnServer)) {
					ActivityLog.log(40000, this, "Unable to match one part of a large file. File: " + serverTempTargetFile);
				}

				// Schedule file to be deleted at the client's side.
				((File)splittedFiles.get(index)).deleteOnExit();
			}

			// Log an entry that work is done!
			BackupLogEntry logEntry = new BackupLogEntry();
			logEntry.setFileName(fileToBackup.getAbsolutePath());
			// Type 3 entry sized by the parts that were actually uploaded.
			logEntry.setType(3);
			logEntry.setSize(totalSize(filesUploaded));
			logEntry.write(outLog, stats);
			stats.bytesTransferred += logEntry.getSize();


			// Send a request to rebuild the file on the server...
			String serverStatus;

			try{
				// The same parameter map is reused, so the rebuild request carries the identity,
				// names, part size and part count of the split request. Only st changes and lmd is
				// added.
				serverParams.put("st", "rebuild");
				serverParams.put("lmd", String.valueOf(fileToBackup.lastModified()));


				serverStatus = new SyncrifyHttpClient().sendRequest(urlToCall, serverParams);
			}catch (IOException ioe) {
				ActivityLog.log(40000, this, "Unable to send message to rebuild file after splitting. " + ioe.getMessage());
				return false;
			}

			if (serverStatus == null) {
				ActivityLog.log(40000, this, "Unable to fetch response from server after merging parts for " + fileToBackup.getAbsolutePath());
				return false;
			}

			// Only 008 counts as a failed merge; any other non-null reply is success.
			if (serverStatus.equals("008")) {
				ActivityLog.log(40000, this, "Server could not merge parts for " + fileToBackup.getAbsolutePath());
				return false;
			}
			return true;
		} else {
			ActivityLog.log(40000, this, "Unable to split file on the server. Invalid code returned. Could be due to a version mismatch");
			return false;
		}
	}

}
