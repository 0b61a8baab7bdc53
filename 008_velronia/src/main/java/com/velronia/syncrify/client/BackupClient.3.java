package com.velronia.syncrify.client;

import com.velronia.common.callback.EntryProcessor;
import com.velronia.circular.BlockSignature;
import com.velronia.common.delta.PatchCreator;
import com.velronia.common.exception.ArchiveException;
import com.velronia.logging.ActivityLog;
import com.velronia.archive.FileEncryptor;
import com.velronia.archive.GlobalUtils;
import com.velronia.archive.OsDetector;
import com.velronia.archive.TempFileManager;
import com.velronia.cache.BuildInfo;
import com.velronia.syncrify.protocol.BlockSignatureResponse;
import com.velronia.syncrify.protocol.DeltaUploadCommand;
import com.velronia.syncrify.protocol.FileStatusEntry;
import com.velronia.syncrify.protocol.PartialDataChunk;
import com.velronia.syncrify.protocol.ProtocolMessage;
import com.velronia.syncrify.protocol.StatusResponse;
import com.velronia.syncrify.protocol.SyncTokenMessage;
import com.velronia.syncrify.protocol.TextMessage;
import com.velronia.syncrify.protocol.TokenMessage;
import com.velronia.syncrify.support2.LocalMonitorClient;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

/**
 * Backs up file-list entries to the server, patching changed files with block signatures or
 * appending to them. Also restores server folders, recursively when asked.
 */
public final class BackupClient implements EntryProcessor, ClientCallbacks {

	private ClientStatus stats = new ClientStatus();
	private int clientVersion = 433;

	private ClientProfile profile = null;

	private boolean cancelled = false;
	private boolean running = true;
	private boolean paused2 = false;
	private boolean failed = false;

	private int retryCount = 0; 

	protected boolean paused = false;

	private TransferListener progressReporter;

	private int processedCount;
	private long totalBytes = 0;
	private String errorMessage;
	private boolean aborted = false;
	private boolean active = false;

	
	/**
	 * Reports the details of an ongoing backup operation to the local job monitor for display to the user. 
	 * 
	 * @param jobId the job id for which to report the status
	 * @param profile the job for which the client is running now
	 * @param verbose whether to trace using verbose debug setting
	 * @param jobMonitorMsgAttempts the number of prior attempts to send a message. Start with 0.
	 * If not successful after 5 attempts, makes an entry in the log to that effect.
	 */
	private void notifyJobMonitor(int jobId, ClientProfile profile, boolean verbose, int jobMonitorMsgAttempts) {

		if ( OsDetector.isLinux() ) {
			return;
		}
		// Setting this property to "true" turns off all monitor messages. Linux is skipped above
		// regardless.
		if ( System.getProperty("disable.messages.to.jobMonitor", "false").equals("true")) {
			return ;
		}
		/*
		 * If communication with local job monitor is not successful after five attempts, 
		 * make an entry in the log and return.
		 */
		if (jobMonitorMsgAttempts >= 5) {
			ActivityLog.instance.log(40000, this, "Unable to communicate with local job monitor 5 consecutive times. Giving up." );
			return;
		}

		// progressReporter must be set before this runs, since its server index picks which URL is
		// reported.
		String s = profile.getServerUrl(progressReporter.getServerIndex());

		VersionInfo vi = new VersionInfo(verbose, jobId, profile.getUserId(), s, 
				profile.getProfileName()
				);

		LocalMonitorClient lmc = new LocalMonitorClient();
		boolean msgSent = false;
		try {
			vi = lmc.send(vi, 3000, true);
			// Only status 0 with a reply starting with "Ok " counts as delivered. Any other reply
			// triggers another attempt, just like an exception does.
			if ( vi.getStatusCode() == 0 && vi.getResponse().startsWith("Ok ")) {
				AppContext.getInstance().markJobReported(true, jobId, profile.getProfileName());
				msgSent = true;
			} else {
				if ( verbose ) {
					ActivityLog.instance.log(20000, this, 
							"Undesired server response: " + vi.toString());
				} else {
					ActivityLog.instance.log(10000, "SyncrifyClientBase", 
							"Undesired server response: " + vi.toString());
				}
			}
		} catch (Throwable e) {
			if ( verbose ) {
				ActivityLog.instance.log(30000, this, 
						"Unable to communicate with local job monitor. " +
								e.getMessage());
			} else {
				ActivityLog.instance.log(10000, "SyncrifyClientBase", 
						"Unable to communicate with local job monitor. " +
								e.getMessage());
			}
		}
		if ( ! msgSent ) {
			// Retries by recursion, one level per failed attempt. The check above stops it after
			// the fifth, so a dead monitor costs at most five sends of up to 3000 ms each.
			notifyJobMonitor(jobId, profile, verbose, jobMonitorMsgAttempts + 1);
		}
	}

	
	/**
	 * Read once when the class loads, so changing the property later has no effect. A non-numeric
	 * value makes class initialization fail. The default is 2^40 bytes.
	 */
	private static long maxFilePartSize = Long.parseLong( System.getProperty("max.file.part", "1099511627776")); // One terabyte

	/**
	 * Patches a changed file on the server, appending to it when possible.
	 *  
	 * @param processedCount the total number of files processed so far
	 * @param verbose
	 * @param sourceFile
	 * @param patchFile
	 * @param s
	 * @param bi
	 * @param syncToken
	 * @throws IOException 
	 */
	private long uploadChangedFile(int processedCount, boolean verbose, File sourceFile, File patchFile, String s, 
			BlockSignatureResponse bi, long syncToken) throws IOException  {

		PatchCreator patchCreator = new PatchCreator();

		int blockSize = bi.getBlockSize();
		BlockSignature[] blocks = bi.getBlocks();

		patchCreator.setFileInfo( ExtensionFileFilter.getInstance().lookup(patchFile) );

		if ( blocks == null ) {
			// Can not patch a file without block signature
			logMessage(3, Messages.getInstance().getString("ERROR_INVALID_BLOCKS")); 
		}
		if ( ActivityLog.instance.isEnabled("SyncrifyClientBase")) {
			ActivityLog.instance.log(10000, "SyncrifyClientBase", "Block size for " + sourceFile.getName() + ": " + blockSize +
					", total blocks: " + blocks.length );
		}
		Map map;

		long patchCreationStartTime = System.currentTimeMillis(); // To calculate the time spent on appending

		// Does the file support append?
		ActivityLog.instance.log(10000, "SyncrifyClientBase", "Check if append is applicable.");
		// A result of 1 means the file was completed by appending, and 2 means the attempt failed.
		// Any other value falls through to block matching.
		int appendStatus = resumeUpload(processedCount, verbose, patchFile, s, bi, syncToken);
		if ( appendStatus == 1 ) {
			long patchFileSize = patchFile.length();

			/*
			 * Return the number of bytes appended to the caller.
			 */
			long sentBytes = patchFileSize - bi.getExistingLength();
			if ( paused ) {
				long patchCreationEndTime = System.currentTimeMillis();
				logMessage(1, Messages.getInstance().getFormatted("STS_FILE_APPENDED",
						GlobalUtils.formatDuration(patchCreationEndTime - patchCreationStartTime), Long.valueOf(sentBytes)) );
			}
			ExtensionFileFilter.getInstance().remove(patchFile);
			return sentBytes;

		}
		if ( appendStatus == 2 ) {
			return -1;
		}

		/* 	
		 * Retrieve the block signature and search the file for any of those blocks. 
		 */
		ActivityLog.instance.log(10000, "SyncrifyClientBase", "Will match blocks for " + sourceFile.getAbsolutePath() );
		map = patchCreator.mapBlocks(blocks);

		List sortedKeys = PatchCreator.sortKeys( map, (byte) 3);
		long matchStartTime = System.currentTimeMillis();

		int stage = 3; 
		String taskName = sourceFile.getName();
		MatchStatusUpdater tracker = new MatchStatusUpdater(this, taskName);
		ServerPinger pinger = null;
		// The pinger runs only when clientVersion is above 492. It keeps the server session alive
		// during long matching runs.
		if ( clientVersion > 492 ) {
			pinger = new ServerPinger(processedCount, syncToken, s);
			pinger.start(); // Keeps pinging the server while matching
			ActivityLog.instance.log(10000, "SyncrifyClientBase", "Pinging the server during matching process.");
		}
		long messageSentTime;
		long sentBytes;
		try {
			ActivityLog.instance.log(10000, "SyncrifyClientBase", "Searching blocks on client.");
			// The tracker is passed only above 73400320 bytes (70 × 1,048,576), so smaller files
			// report no matching progress.
			patchCreator.matchBlocks(patchFile, map, blockSize,
					patchFile.length() > 73400320L ? tracker: null, // Only track files over 70 MB
							blocks.length, 
							false,
							true);
			// stage exists only for the error log below. It records the last step reached: 3 is
			// matching, 4 is matching done, and 5 or 6 is the upload path.
			stage = 4; // Matching done

			long patchCreationExpectedTime = System.currentTimeMillis();
			if ( paused ) {
				logMessage(1, Messages.getInstance().getFormatted("STS_MATCHING_DONE", GlobalUtils.formatDuration(patchCreationExpectedTime - matchStartTime)) );
			}
			ActivityLog.instance.log(10000, "SyncrifyClientBase", "Matching complete.");

			messageSentTime = System.currentTimeMillis();

			// Patches larger than one chunk go through a delta file sent in chunks. Smaller ones
			// are streamed in a single request.
			if ( patchFile.length() > PartialDataChunk.maxChunkSize ) {
				stage = 5; // Synchronizing (when patch file is large)
				ActivityLog.instance.log(10000, "SyncrifyClientBase", 
				"Uploading patch file in multiple attempts");
				sentBytes = uploadDeltaFile(processedCount, verbose, patchFile, s, syncToken, 
						patchCreator, blockSize, map, sortedKeys);
			} else {
				stage = 6; // Synchronizing (when patch file is small)
				ActivityLog.instance.log(10000, "SyncrifyClientBase", 
				"Uploading patch file in single attempt");
				sentBytes = uploadPatchOnce(processedCount, sourceFile, patchFile, s, 
						syncToken, patchCreator, blockSize, map, sortedKeys);
			}
			ActivityLog.instance.log(10000, "SyncrifyClientBase", "Patch uploaded.");

			ExtensionFileFilter.getInstance().remove(patchFile);
		} catch ( IOException e) {
			ActivityLog.instance.log(40000, this, 
					"Error while patching. SyncToken: " + syncToken + ", state: " + stage + ". " +  e.getMessage() );
			throw e ;
		} finally {
			// The pinger is stopped in finally so it cannot outlive a matching or upload step that
			// throws.
			if ( pinger != null ) {
				pinger.stop();
			}
			ActivityLog.instance.log(10000, "SyncrifyClientBase", "Pinger stopped after patching.");
			ExtensionFileFilter.getInstance().remove(patchFile);
		}

		/*
		 * Return the size of the patch to the caller.
		 */
		long mergeDoneTime = System.currentTimeMillis();
		if ( paused ) {
			logMessage(1, Messages.getInstance().getFormatted("STS_MERGING_DONE", GlobalUtils.formatDuration(mergeDoneTime - messageSentTime), Long.valueOf(sentBytes)) );
		}
		return sentBytes;
	}

	/**
	 * Uploads patch file in multiple attempts
	 * @param processedCount the total number of files processed so far
	 * @param verbose
	 * @param sourceFile
	 * @param serverURI
	 * @param syncToken
	 * @param creator
	 * @param blockSize
	 * @param map
	 * @param l
	 * @return
	 * @throws IOException
	 */
	private long uploadDeltaFile(int processedCount, boolean verbose, File sourceFile, String serverURI, 
			long syncToken, PatchCreator creator, int blockSize, Map map, List l) throws IOException {

		if ( isAborted() ) {
			return 0;
		}


		File tempLogFile = TempFileManager.getInstance().newTempFile("delta");
		creator.writeDelta(sourceFile, tempLogFile, map, l, blockSize, null);

		long tempLogFileSize 	= tempLogFile.length();

		long sentBytes = 0;
		// The count reported is the delta file's size, not the size of the original patch file.
		sentBytes += tempLogFileSize;

		ActivityLog.instance.log(10000, "SyncrifyClientBase", "Uploading delta file. Size: " + tempLogFile.length());

		int uploadStatus;
		try {
			// Upload the patch
			uploadStatus = sendChunks(processedCount, verbose, tempLogFile, tempLogFile, serverURI, syncToken, tempLogFileSize, 
					6, 0L);
		} catch (IOException e) {
			ActivityLog.instance.log(40000, this, "Unable to upload delta file for " 
					+ sourceFile.getAbsolutePath() +". DeltaSize: " + GlobalUtils.formatSize(tempLogFileSize) 
					+ ", syncToken: " + syncToken );
			throw e;
		}
		// Delete the temporary log
		tempLogFile.delete(); 

		// Statuses 2 and 3 from sendChunks mean the upload failed, and -1 passes that on to the
		// caller.
		if ( uploadStatus == 2 || uploadStatus == 3 ){
			return -1; // Failed
		}
		return sentBytes;
	}

	/**
	 * Uploads patch file in single attempt
	 * @param processedCount the total number of files processed so far
	 * @param sourceFile
	 * @param patchFile 
	 * @param serverUrl
	 * @param syncToken
	 * @param patchCreator
	 * @param blockSize
	 * @param map
	 * @param sortedKeys
	 * @return
	 * @throws IOException
	 */
	private long uploadPatchOnce(int processedCount, File sourceFile, File patchFile, String serverUrl, 
			long syncToken, PatchCreator patchCreator, int blockSize, Map map, List sortedKeys) throws IOException {
		if ( isAborted() ) {
			return 0;
		}

		RandomAccessFile sourceRaf = new RandomAccessFile(patchFile, "r");

		URLConnection conn = openConnection(serverUrl, 86400000);
		OutputStream out = conn.getOutputStream();

		DeltaUploadCommand cpr = new DeltaUploadCommand(processedCount, syncToken);
		cpr.writeTo(out);

		// Write the data directly on the output stream
		long sentBytes = 12 + patchCreator.writePatch(sourceFile.lastModified(), sourceRaf, out, sortedKeys, 
				patchFile.length(), null);

		InputStream iSt =conn.getInputStream();
		try { 
			ProtocolMessage bm = ProtocolMessage.read(iSt);
			// Type 16 means the server is still working, so the reply is fetched by polling.
			// processedCount is passed as the token.
			if ( bm.getType() == 16 ) {
				// Waiting for response from server
				bm = waitForServerResponse( serverUrl, processedCount );
			}
			if ( bm.getType() == 1 ) {

				SyncTokenMessage syncTokenMsg = (SyncTokenMessage) bm;
				logMessage(3, syncTokenMsg.getMessage());
				// Status 3 marks the whole client as failed but keeps the byte count. Any other
				// SyncTokenMessage status makes this file return -1.
				if ( syncTokenMsg.getStatus() == 3 ) {
					errorMessage = syncTokenMsg.getMessage();
					failed = true;
				} else {
					sentBytes = -1;
				}
			} else if ( bm.getType() == 5 ) {

				String ignore = ((TextMessage) bm).getText();
				if ( ignore != null && ignore.length() > 0 ) {
					logMessage(1, ignore );
				}
			} else {
				logMessage(3, Messages.getInstance().getString("ERROR_INVALID_RESPONSE_FROM_SRVR"));
			}

		} catch (ArchiveException e) { 
			logMessage(3, e.getMessage() );
		}
		
		out.close();
		iSt.close();

		sourceRaf.close();
		
		return sentBytes;
	}

	/**
	 * Backs up a single entry of the file list.
	 * 
	 * @return 0 to go on, 1 if aborted, 2 if the caller should process the same entry again
	 */
	@Override
	public final int processFileList(BackupJob bj, FileStatusEntry fse) {

		// Do not update the locking file if requested
		if ( System.getProperty("do.not.update.lock.file", "MISSING").equals("MISSING") ) {
			// The lock file is touched unless the property is set, whatever its value.
			bj.getSettings().touchLockFile();
		}

		AppContext.getInstance().setCurrentFile(fse.getPath() );
		AppContext.getInstance().updateActivityTime();

		if ( ActivityLog.instance.isEnabled("SyncrifyClientBase")) {
			ActivityLog.instance.log(10000, "SyncrifyClientBase", "Processing: " + 
					bj.getLocalFolder() + " - " + 
					fse.getPath() + " [" + fse.getStatusText() + "] " );
		}

		File fileToBackup = new File(bj.getLocalFolder(), fse.getPath() );

		// A directory listed as existing only on the server is never treated as excluded
		boolean dirBecauseFileIsMissing = false;
		// An entry that exists only on the server but is a local directory skips the exclusion
		// check, so the delete branch can still reach it.
		if ( fileToBackup.isDirectory() && fse.getStatus() == 6 ) {
			dirBecauseFileIsMissing = true;
		}

		int statusToBeReturned;
		// Excluded paths still count as processed, so progress totals match the list length.
		if ( dirBecauseFileIsMissing == false && isExcludedPath(fileToBackup, bj.getExcludes(), bj.getIncludes())) {
			processedCount++;
			reportProgress();
			statusToBeReturned = isAborted()?1:0;
		} else {
			boolean continueToNext = true;

			if ( fse.getStatus() == 1 ) { // Matches
				if ( paused ) {
					logMessage(1, Messages.getInstance().getFormatted("STS_MATCHED", bj.getSourceFolder().getAbsolutePath() ));
				}
				BackupLogEntry ble = new BackupLogEntry( fse.getPath(), 2, 0 );
				ble.write(bj.getLogWriter(), stats);
				stats.byteCount +=  ble.getSize();
				progressReporter.fileProcessed(bj.getLocalFolder().getAbsolutePath(), fse.getStatus(), 0);

			} else if ( fse.getStatus() == 4 ) { // Deleted
				if ( paused ) {
					logMessage(1,  Messages.getInstance().getFormatted("STS_DELETING", fse.getPath() ));
				}
				BackupLogEntry ble = new BackupLogEntry(fileToBackup.getAbsolutePath(), 4, 0 );
				ble.write(bj.getLogWriter(), stats);
				stats.byteCount +=  ble.getSize();
				progressReporter.fileProcessed(bj.getLocalFolder().getAbsolutePath(), fse.getStatus(), 0);
				stats.fileCount ++;

			} else if ( fse.getStatus() == 0 ) { // Invalid name
				ActivityLog.instance.log(40000, this, 
						fse.getPath() + " is not considered a valid file name on the server. " +
				"One possible reason for such error is an OS mismatch.");

			} else if ( fse.getStatus() == 5 ){
				// File exists but needs patching

				// Actual bytes transferred over the network
				long bytesTransferred = patchRemoteFile( bj, fileToBackup, new File(bj.getLocalFolder(), fse.getPath()), 
						bj.getLogWriter() ); 

				// Zero or negative bytes (nothing sent, aborted or failed) makes this entry return
				// 2, so the caller offers the same entry again.
				continueToNext = bytesTransferred > 0;

				stats.byteCount +=  bytesTransferred;

				// Update status with the amount of bytes transferred over the network
				progressReporter.fileProcessed(fileToBackup.getAbsolutePath(), fse.getStatus(), 
						bytesTransferred);

				stats.fileCount ++;

			} else if ( fse.getStatus() == 6 ) { // Exists on the server only

				// The containment check comes before any deletion, so a server-supplied path that
				// resolves outside the local folder is never removed.
				if ( bj.getSettings().isDeleteEnabled() && ! isWithinFolder(bj.getLocalFolder(), fileToBackup) ) {
					ActivityLog.instance.log(40000, this, 
							fse.getPath() + " does not resolve to a location inside " + 
							bj.getLocalFolder().getAbsolutePath() + ". Not deleting it.");
				} else if ( bj.getSettings().isDeleteEnabled() ) { // Delete files?
					if ( fileToBackup.isDirectory() ) {
						FileEncryptor.deleteRecursively(fileToBackup);
					} else {
						fileToBackup.delete();
					}
					ActivityLog.instance.log(10000, "SyncrifyClientBase", "Deleting " + fileToBackup.getAbsolutePath() + 
					". Someone other machine deleted this file. TWS is on with delete option");
					BackupLogEntry ble = new BackupLogEntry(fileToBackup.getAbsolutePath(), 4, 0 );
					ble.write(bj.getLogWriter(), stats);
					stats.fileCount ++;
				}
			} else {
				ActivityLog.instance.log(10000, "SyncrifyClientBase", "Data holder: " + fse.getStatus());
				// File does not exist on destination

				if ( paused ) {
					logMessage(1, Messages.getInstance().getFormatted("STS_TRANSFERRING", fse.getPath() ));
				}

				// Status 3 is the only status where the transfer may append to existing data.
				continueToNext = backupSingleFile( bj, new File(bj.getSourceFolder(), fse.getPath()),
						fse.getStatus() != 3 // Does not support append?
				); 
				ActivityLog.instance.log(10000, "SyncrifyClientBase", "Done remote copying file");
				stats.fileCount ++;
			}

			processedCount++;
			reportProgress();
			if ( isAborted() ) {
				statusToBeReturned = 1; // Abort
			} else if ( ! continueToNext ) {
				statusToBeReturned = 2; // Force the caller to call this method again with the same entry.
			} else {
				statusToBeReturned = 0;
			}
		}

		/**
		 * If processing went without a problem and if this is the root path
		 * then delete the files that should not be backed up from the server.
		 */
		if ( statusToBeReturned == 0 && bj.getDepth() == 0 && bj.getSettings().isServerCleanupEnabled()) {
			File f = new File( bj.getLocalFolder(), fse.getPath());

			deleteIfMatches( bj.getServerUrl(), bj.getUserName(), bj.getPassword(), bj.getProfileName(),
					bj.getAccountName(), bj.getRemotePath(), bj.getLocalFolder().getAbsolutePath(), f, bj.getFilter());
		}
		return statusToBeReturned;
	} 

	/**
	 * Waits for the server till it responds back. Keeps retrying until the server answers, an error or 
	 * network problem occurs, the thread is interrupted or ten hours have passed.
	 * 
	 * @param uri
	 * @param syncToken
	 * @return
	 * @throws IOException
	 * @throws ArchiveException 
	 */
	private ProtocolMessage waitForServerResponse(String uri, int syncToken) throws ArchiveException, IOException {
		long startWaitTime = System.currentTimeMillis();
		int iterationCount = 0;
		while ( true ) {
			// Each poll opens a fresh connection with a 10 minute timeout. The request carries
			// status 6 to ask for progress.
			URLConnection conn = openConnection(uri, 600000); // 10 min
			OutputStream out = conn.getOutputStream();

			StatusResponse sr = new StatusResponse(syncToken, 0);
			sr.setStatus( 6 );
			sr.writeTo(out);

			InputStream iSt =conn.getInputStream();

			ProtocolMessage bm = ProtocolMessage.read(iSt);

			out.close();
			iSt.close();

			if ( bm.getType() == 16 ) {
				if ( progressReporter != null ) {
					iterationCount++;
					progressReporter.setStatus( Messages.getInstance().getString("STS_WAITING_FOR_RESPONSE"));
					AppContext.getInstance().setServerStatus( ((StatusResponse) bm).getDetail() + " - " + iterationCount);
				}
				// Sleep for 15 seconds and retry receiving.
				try { 
					Thread.sleep(15000); // 15 seconds
				} catch (InterruptedException e) {
					// When interrupted, the loop returns the still-waiting type 16 message instead
					// of throwing. Callers must handle that type themselves.
					return bm;
				}
			} else {
				return bm;
			}

			/*
			 *  If still waiting for the server after 10 hours, give up
			 */
			if ( System.currentTimeMillis() > startWaitTime + 36000000 ) {
				throw new ArchiveException("Waited for server response for 10 hours. Timing out.");
			}
		}
	}

	private SyncCounter pullFiles(int processedCount, int dirCount, 
			String serverUrl, ClientProfile profile, File mirrorEntry, File restoredEntry, 
			RestoreTarget restoreTarget, DataOutputStream dos, FilenameFilter filter) {

		ServerRequestClient requestClient = new ServerRequestClient();

		// A blank URL falls back to the profile's URL for index -1.
		if ( serverUrl == null || serverUrl.trim().length() == 0 ) {
			serverUrl = profile.getServerUrl(-1);
		}
		MirrorEntry istd = profile.getMirrorEntry(mirrorEntry.getAbsolutePath());
		String serverFolderPath = ClientProfile.resolvePath(istd.getRemoteRoot(), istd.getLocalRoot(), restoredEntry );

		try {
			String resultStr = requestClient.fetchFileList(serverUrl, profile.getProfileName(), profile.getUserId(), 
					profile.getPassword(), profile.getAccountName(), serverFolderPath, false, true);
			List files = requestClient.parseLines(resultStr);
			FileStatus[] fsArray = (FileStatus[]) files.toArray(new FileStatus[0]);

			SyncCounter sc = new SyncCounter();

			// Go for one entry at a time
			for ( int i=0; i< fsArray.length; i++ ) {
				if ( progressReporter.isCancelled() ) {
					break;
				}
				File fileToRestore = new File( restoredEntry, fsArray[i].getName() );
				// An entry that escapes the restore folder is counted as a failure and skipped.
				if ( ! isWithinFolder(restoredEntry, fileToRestore) ) {
					ActivityLog.instance.log(40000, this, 
							fsArray[i].getName() + " does not resolve to a location inside " + 
							restoredEntry.getAbsolutePath() + ". Skipping it.");
					sc.incrementTotal();
					continue;
				}
				
				/**
				 *  Check for the file filters. This is filter by name
				 */
				if ( filter != null ) {
					// Filtered-out entries are not counted at all, neither as restored nor as
					// failed.
					if ( ! filter.accept(fileToRestore.getParentFile(), fileToRestore.getName() )) {
						continue; // skip this one. It is ignorable.
					}
				}
				// A name that is a folder on either side is treated as a folder. It is restored
				// only when the target is recursive, and each level adds one to dirCount.
				if ( fileToRestore.isDirectory() || fsArray[i].isFolder() ) {
					if ( restoreTarget.isRecursive() ) {
						SyncCounter childSc = pullFiles( processedCount, dirCount+1, serverUrl, // Recursive call
								profile, mirrorEntry, fileToRestore, restoreTarget, dos, filter);
						sc.add(childSc);
					}
				} else {
					progressReporter.setStatus(Messages.getInstance().getFormatted(
							"STS_RESTORING_ALONE",  fileToRestore.getName() ));

					String startMessage ="Restoring " + fsArray[i].getPath(); 
					/**
					 * Inform the server about restoring something. Only done if the server version is on par;
					 * failures are logged but do not stop the restore.
					 */
					if ( clientVersion >= 711 ) {
						String m = startMessage;
						try {
							// Send a message to the server that restore process started.
							String uri = buildBatchUrl(serverUrl);
							HttpURLConnection conn = openConnection(uri, 60000);
							TokenMessage msg = new TokenMessage(processedCount, 0);
							
							msg.setText(m);
							msg.setBuildNumber(BuildInfo.getInstance().getBuildNumber());
							
							msg.writeTo(conn.getOutputStream()); // writes into the output stream of HttpURLConnection
							
							InputStream iSt = conn.getInputStream();
							ProtocolMessage response = ProtocolMessage.read(iSt);
							if ( response.getType() == 1 ) {
								logMessage(3, ((SyncTokenMessage) response).getMessage());
							}
						} catch (MalformedURLException e) {
							ActivityLog.instance.log(40000, this, "Unable to ping server with message. URL is not correct: " + e.getMessage() );
						} catch (IOException e) {
							ActivityLog.instance.log(40000, this, "Unable to ping server with message due to a network problem. " + e.getMessage() );
						} catch (ArchiveException e) {
							ActivityLog.instance.log(40000, this, "Unable to ping server with message due to a internal error. " + e.getMessage() );
						}
					}
					
					int copyStatus = 0;

					
					// This assumes the file's absolute path begins with the target's base path.
					// Otherwise the substring is wrong or throws.
					String relativePath = fileToRestore.getAbsolutePath().substring(
							restoreTarget.getBasePath().length());
					File restoredFile = null;
					if ( restoreTarget.isAlternateLocation() ) {
						// Restore files to the specified location
						restoredFile = new File( restoreTarget.getAlternateFolder(), relativePath );
					} else {
						// Restore files to the original location
						restoredFile = fileToRestore;
					}

					
					// The last argument records whether the server entry already matches the local
					// file.
					if (fsArray[i].matchesFile(fileToRestore, profile.getSeparator())) {
						copyStatus = restoreFile(fileToRestore, profile, istd, dos, restoredFile, 
								fsArray[i], restoreTarget, true);
					} else {
						copyStatus = restoreFile(fileToRestore, profile, istd, dos, restoredFile, fsArray[i], 
								restoreTarget, false );
					}
					if ( copyStatus == 0 ) { // No errors
						sc.incrementCount();
					} else {
						sc.incrementTotal();
					}
				}
			}
			return sc;
		} catch (IOException e) {
			ActivityLog.instance.log(40000, this, 
					"Unable to pull files from the server. " + e.getMessage() );
			// A failed listing is reported as one failure, and anything restored before the error
			// is dropped from the count.
			return new SyncCounter(1);
		}
	}

	/**
	 * Logs that this file is currently being transferred.
	 * @param fileName
	 * @param bj
	 */
	@Override
	public final void markTransferring(File fileName, BackupJob bj) {
		// Status 6 marks the entry as in transfer in the backup log.
		BackupLogEntry ble = new BackupLogEntry( fileName.getAbsolutePath(), 6, 0 );
		ble.write( bj.getLogWriter(), stats );
	}

	/**
	 * Marks this client as failed.
	 * @param message
	 */
	@Override
	public final void markFailed( String message ) {
		errorMessage = message;
		failed = true;
	}


	/**
	 * Canonical paths resolve ".." segments and symbolic links before the prefix test, so an entry
	 * such as "../x" cannot pass. The separator is appended so that "/data/ab" is not taken as
	 * inside "/data/a". If a canonical path cannot be computed, the file counts as outside.
	 */
	private static boolean isWithinFolder(File baseFolder, File file) {
		try {
			String basePath = baseFolder.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.equals(basePath) || filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	private static void removeCompletedEntries(ClientProfile profile) {
		// Walks from the end so that removing an entry never shifts an index that has not been
		// visited yet.
		for ( int i=profile.getMirrorEntries().size() -1; i>=0; i-- ) {
			if ( ((MirrorEntry) profile.getMirrorEntries().get(i)).isCompleted() ) {
				profile.getMirrorEntries().remove(i);
			}
		}
	}	

}
