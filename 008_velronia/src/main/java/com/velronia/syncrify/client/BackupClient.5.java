package com.velronia.syncrify.client;

import com.velronia.common.core.ClientComponent;
import com.velronia.common.exception.ArchiveException;
import com.velronia.logging.ActivityLog;
import com.velronia.archive.GlobalUtils;
import com.velronia.archive.TempFileManager;
import com.velronia.archive.ZipArchiver;
import com.velronia.cache.BuildInfo;
import com.velronia.syncrify.client.plugin.RunStatus;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.protocol.BackupSummaryRequest;
import com.velronia.syncrify.protocol.FileUploadRequest;
import com.velronia.syncrify.protocol.ProtocolMessage;
import com.velronia.syncrify.protocol.SummaryFileTransfer;
import com.velronia.syncrify.protocol.TextMessage;
import com.velronia.syncrify.support2.SyncOptions;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.util.List;

/**
 * Client side of a backup run. Its fields outlive a single call, so a value changed during one run
 * carries into the next. For example, useLocalCache stays false once it has been cleared.
 */
public final class BackupClient implements ClientComponent, ClientCallbacks {
	/**
	 * The default of 1099511627776 bytes is 1024^4. A system property value that is not a whole
	 * number makes Long.parseLong throw while the class loads.
	 */
	private static long maxFilePartSize = Long.parseLong( System.getProperty( "max.file.part", "1099511627776" ));  // default 1 TB file part size
	private ClientStatus stats = new ClientStatus();
	private int clientVersion = 433;
	private ClientProfile profile = null; // The profile of this job
	private int phase = 1;
	private boolean cancelled = false;
	private boolean running = true;
	private boolean paused2 = false;
	private boolean failed = false;
	private boolean useLocalCache = false;
	private long totalBytes = 0;
	private String errorMessage;
	private int retryCount = 0;
	private String extraTags = "";
	private boolean aborted = false;
	private boolean active = false;
	protected boolean paused = false;
	private TransferListener progressReporter;

	/**
	 * Runs a backup for the given profile.
	 * @return the counters of this run
	 */
	public final SyncCounter runBackup( ClientProfile profile, File selectedFile, File previousFile, RestoreTarget restoreTarget, StringBuffer errorMessage, RestorePlugin pl ){
		SyncCounter totalCounter;
		File readinessLog;
		DataOutputStream resultFileStream;
		int jobNumber;
		String doneMessage;
		
		long startTime	= System.currentTimeMillis();
		
		this.profile = profile;
		
		// Get the version of the server
		SyncOptions syncOptions = fetchServerInfo( profile.getServerUrlPart( progressReporter.getThreadCount()));
		if ( syncOptions.getMode() < 211 ){
			errorMessage.append(Messages.getInstance().getString("ERROR_FEATURE_NOT_SUPPORTED"));
			return new SyncCounter();
		}
		
		readinessLog = null;
		resultFileStream = null;

		// A failure to create the temp log is only logged, and the run continues with
		// resultFileStream left null.
		try {
			readinessLog = TempFileManager.getInstance().newTempFile("sLog");
			resultFileStream = new DataOutputStream(new BufferedOutputStream( new FileOutputStream( readinessLog )));			
		} catch (IOException e) {
			ActivityLog.instance.log(40000, this, e.getMessage(),e);			
		}
		

		// Check the server license
		new ServerRequestClient();
		String url = ServerRequestClient.buildOperationUrl( profile.getServerUrlPart( progressReporter.getThreadCount()), "click");

		// Both early returns happen before backupRunning is set, so that flag is left unchanged on
		// these paths.
		if ( !sendProfile( url )){
			errorMessage.append( "Server license is invalid/incomplete" );
			return new SyncCounter(); 
		}

		AppContext.getInstance().setBackupRunning(true);
		jobNumber = sendBackupRequest(profile.getServerUrlPart( progressReporter.getThreadCount()), profile.getUserEmail(), 
				profile.getPassword(), profile.getIncludedObjects().size(), profile.getEncryptionKey(), profile.getProfileName(), 0, 
				profile.getTimeZoneOffset(), profile.getBackupType(), resultFileStream, true, 2, false );

		progressReporter.onFileRemoved(readinessLog);
		
		AppContext.getInstance().setVersion(this.clientVersion);

		totalCounter = pullFiles(jobNumber, 0, "", profile, selectedFile, previousFile, restoreTarget, resultFileStream
				, ( pl == null ? null : pl.getFileFilter()) );
		
		// Tear down the plugin once the transfer is clean
		boolean isCleans = totalCounter.isClean();
		// Plugin teardown runs only after a clean transfer. A failure is written to the result
		// log, which must happen before that stream is closed below.
		if (isCleans) {
			if ( pl != null ){
				StringBuffer causeOfProblem = new StringBuffer();
				progressReporter.showError( Messages.getInstance().getFormatted( "STS_RESTORING_ALONE", 
						pl.getSubPath()));
				if(pl.tearPlugin( 
						2, 
						RunStatus.TDS_UNKNOW, 
						causeOfProblem, 
						SyncrifyClient.getInstance() ) == false) {
					ActivityLog.instance.log(40000, this, "Unable to run plugin teardown. Error: " + causeOfProblem.toString());
					BackupLogEntry logger = new BackupLogEntry(causeOfProblem.toString(), 6, 0L);
					logger.writeTo(resultFileStream, stats);
				}
			}
		}

		// Close the log file
		try {
			resultFileStream.close();
		} catch (IOException e) {
			ActivityLog.instance.log(40000, "SyncrifyClientBase", e.getMessage(), e );
		}

		AppContext.getInstance().setBackupRunning(false);

		// We are done with backup
		long totalTime = System.currentTimeMillis() - startTime;
		doneMessage = Messages.getInstance().getFormatted("STS_BACKUP_DONE", GlobalUtils
				.formatDuration( totalTime ) );
		progressReporter.showError( doneMessage );
		sendBatchEnd(2, jobNumber, profile.getServerUrlPart( progressReporter.getThreadCount()), 0L, profile.getUserEmail(), profile
				.getProfileName());

		if ( retryCount == 1 ){	
			long previousValue = totalBytes;
			System.currentTimeMillis();
		}
		
		// A failing listener is only logged, so the counters are still returned.
		try {
			progressReporter.onFileCopied(totalCounter.getCount(), totalCounter.getTotal(), totalTime, readinessLog );
		} catch ( Throwable t ){
			ActivityLog.instance.log(40000, this, t.getMessage(), t);
		}
		
		return totalCounter;
	}


	/**
	 * Backs up every included object of the profile for the given job.
	 * @return false if the job could not start or stopped early
	 */
	private boolean backupJob( int jobNumber, ClientProfile profile, DataOutputStream resultFileStream, File previousFile, File selectedFile,
			File previousDir, boolean userIsStartUp ) {

		File file				= null;
		boolean proceedOn		= true;
		boolean logErrorMsg		= false;
		String serverRelPath; // Path of the item on the server
		String flags;
		String errorMsg;

		if ( useLocalCache && profile.shouldDeleteAfterBackup()){
			ActivityLog.instance.log(20000, this, "Cannot use local cache since Delete File After Backup is enabled.");
			useLocalCache = false;
		}
		
		if ( this.useLocalCache ){
			ActivityLog.instance.log(20000, this, "Using local cache" );
		}


		if (jobNumber > 0) {
			AppContext.getInstance().setItemCount(profile.getIncludedObjects().size());

			// Refuse the job with a logged notice when these checks apply to a profile using
			// encryption, versions, two-way sync or plugins
			if ( retryCount < 2 && totalBytes <= (System.currentTimeMillis() - 30L * 24L * 60L * 60L * 1000L) ){
				if ( profile.hasEncryptionKey() || profile.getVersionsToKeep() > 0 || profile.isBidirectionalSync() 
						|| profile.getPlugins().size() > 0 ){
					errorMsg = Messages.getInstance().getString( Messages.keyFor( 4 ));
					ActivityLog.instance.log(20000, this, errorMsg);
					BackupLogEntry limitLogger = new BackupLogEntry(errorMsg, 6, 0L);
					limitLogger.writeTo( resultFileStream, stats );
					errorMessage = errorMsg;
					logErrorMsg = true;
				}
			}
			
						
			// Plugin setup runs before the loop because it can append entries to the included
			// objects. The loop reads size() on every pass, so those new entries are backed up
			// too.
			if (!logErrorMsg){
				runPlugins(profile, selectedFile, true, RunStatus.TDS_UNKNOW, 	resultFileStream);

				for (int i = 0; i < profile.getIncludedObjects().size(); i++) {
					AppContext.getInstance().setCurrentItem(i + 1, ((FileEntry)profile.getIncludedObjects().get(i)).getName());
					file = new File(((FileEntry)profile.getIncludedObjects().get(i))
							.getName());
					// With two-way sync a missing entry is created as an empty directory or file
					if (file.exists() == false) {
						if (profile.isBidirectionalSync()) {
							if (((FileEntry)profile.getIncludedObjects().get(i)).getPath() != null
									&& ((FileEntry)profile.getIncludedObjects().get(i)).getPath().length() != 0) {
								file.mkdirs();
							} else {
								try {
									file.createNewFile();
									file.setLastModified(1000L);
								} catch (IOException e) {
								}
							}
						}
					}
					// This second check also covers entries that could not be created above. Each
					// one is written to the log at level 6 and skipped.
					if (file.exists() == false) {
						errorMsg = Messages.getInstance().getFormatted(
								"ERROR_FILE_NOT_FOUND", file.getAbsolutePath() );
						ActivityLog.instance.log(40000, this, errorMsg);
						BackupLogEntry syncLogger = new BackupLogEntry(errorMsg, 6, 0L);
						syncLogger.writeTo( resultFileStream, stats );
						continue;
					}
					// An abort skips each remaining item with continue, not break. The loop
					// therefore finishes and plugin teardown still follows.
					if ( profile.getExcludedObjects().contains(file.getAbsolutePath())
							|| isAborted() ) {
						continue;
					}

					// When previousFile is given, only flagged entries and the selected file
					// itself go on to be backed up.
					if ( !( ((FileEntry)profile
							.getIncludedObjects().get(i)).isFlagged())
							&& previousFile != null
							&& !file.equals(selectedFile)) {
						ActivityLog.instance.log(10000, "SyncrifyClientBase", "Skipping " + file.getAbsolutePath() + ". Selected file does not belong in this top-level folder");
						continue;
					}

					running = profile.isDeleteFromServer();
					active = profile.isBidirectionalSync();

					serverRelPath = ((FileEntry)profile.getIncludedObjects().get(i)).getPath();
					flags = ((FileEntry)profile.getIncludedObjects().get(i))
							.getChecksum();
					// Additional tags
					if ( extraTags != null && extraTags.trim().length() > 0 ){
						if ( flags.length() == 0 ){
							flags = extraTags;
						} else {
							flags += "|" + extraTags;
						}
					}

					// The generated server path is stored on the entry and the profile is saved.
					// Later runs then reuse the same path instead of generating a new one.
					if (file.isDirectory()
							&& (serverRelPath == null || serverRelPath.trim()
									.length() == 0)) {
						// A directory entry without a server path gets a generated one
						serverRelPath = ClientProfile.uniqueTopLevelName(file, profile
								.getIncludedObjects());
						ActivityLog.instance.log(30000, this, "Value for serverPath is blank for "
										+ file.getAbsolutePath()
										+ ". Will generate a name for this parameter. "
										+ serverRelPath
										+ ". Profile has been modified");
						((FileEntry)profile
								.getIncludedObjects().get(i)).setPath(serverRelPath);
						profile.saveProfile( false );
					}

					// The priority is zero-based, while the item counter and the index passed
					// below are one-based.
					progressReporter.setPriority(i);
					profile.update();
					if ( !backupFileOrDirectory(profile, 
							jobNumber, 
							profile.isCompressFiles(), 
							profile.getUserEmail(), 
							profile.getPassword(), 
							profile.getProfileName(), 
							file, 
							profile.getServerUrlPart( progressReporter.getThreadCount()), 
							serverRelPath, 
							profile.getExcludedObjects(), 
							resultFileStream, 
							profile.getEncryptionKey(), 
							flags, 
							profile.isUseVss(), 
							profile.getTimeZoneOffset(), 
							i + 1, 
							previousFile, 
							profile.getDirection(),
							profile.getBackupType(),
							userIsStartUp ) ) {
						// A false return or the failed flag stops the remaining items and makes
						// this method return false.
						proceedOn = false;
						break;
					}
					if (failed) {
						proceedOn = false;
						progressReporter.showStatus(errorMessage);
						break;
					}
				}
				// Teardown still runs after a break out of the loop, so plugins set up above are
				// always torn down once the loop is entered.
				runPlugins(profile, selectedFile, false, RunStatus.TDS_UNKNOW,	resultFileStream);

				removeCompletedEntries( profile );
				
			} else {
				proceedOn = false;
				progressReporter.showStatus(errorMessage);
			}

			if (resultFileStream != null) {
				try {
					resultFileStream.flush();
					resultFileStream.close();
				} catch (IOException e) {
				}
			}
						
			profile.update();
			
			if ( stats.errorCount == 0 ){
				new ScheduleFeatureCheck().reportSuccess( 
						101,
						"Backup for job number " + jobNumber + " finished successfully."
						);			
			} else {
				new ScheduleFeatureCheck().reportFailure( 
						102,
						"Backup for job number " + jobNumber + " finished with " + stats.errorCount + " error(s)"
						);			
			}
			
			ActivityLog.instance.log(10000, "SyncrifyClientBase", "Total files: " + stats.totalFiles +", Total bytes: " + stats.totalBytes );
						
			// Send the log file to the server
			progressReporter.showError( Messages.getInstance().getString("STS_GENERATING_SUMMARY"));
			String serverUrl = profile.getServerUrlPart( progressReporter.getThreadCount());
			
			// Summaries are only sent at version 540 or later
			if ( this.clientVersion >= 540 ){
				try {
					long nextRun;
					
					// Values below -10 are sent as 0. For example, -500 becomes 0 and -5 is kept.
					nextRun = profile.getNextScheduledDelay(System.currentTimeMillis()); 
					
					if ( nextRun < -10L ){
						nextRun = 0L;
					}
					
					// Zip the log and send it along
					if ( aborted ){
						File summaryFile = TempFileManager.getInstance().createTempFile( "rsum", true, ".zip" );
						ZipArchiver zipArchiver = new ZipArchiver( summaryFile.getAbsolutePath(), true );
						zipArchiver.setUseRelativePaths( false );
						zipArchiver.addFile( previousDir.getAbsolutePath());
						zipArchiver.finishArchive();
					
						ActivityLog.instance.log(10000, "SyncrifyClientBase", "Sending backup summary to the server along with the log.");
						sendBackupSummary( jobNumber, serverUrl, summaryFile, nextRun );
						summaryFile.delete();
					} else {
						ActivityLog.instance.log(10000, "SyncrifyClientBase", "Sending backup log summary to the server WITHOUT the log.");
						sendBackupSummary( jobNumber, serverUrl, (File) null, nextRun );						
					}
					ActivityLog.instance.log(10000, "SyncrifyClientBase", "Summary sent");
				} catch (Throwable t ){
					ActivityLog.instance.log(40000, this, "Unable to create a zipped file containing backup summary. " + t.getMessage());
				}
			}
			// The batch end is retried once, and the result of the retry is not checked.
			if ( !sendBatchEnd(1, jobNumber, profile.getServerUrlPart( progressReporter.getThreadCount()), stats.totalBytes, profile.getUserEmail(), profile.getProfileName())){
				ActivityLog.instance.log(20000, this, "Unable to send end job request to the server. Will try again.");
				sendBatchEnd(1, jobNumber, profile.getServerUrlPart( progressReporter.getThreadCount()), stats.totalBytes, profile.getUserEmail(), profile.getProfileName());
			}
			
		} else {
			proceedOn = false;
		}
		return proceedOn;
	}


	/**
	 * Runs the setup or the teardown step of each enabled plugin of the profile.
	 * 
	 * @param previousFile if not null, only the plugin with this name is run
	 * @param setup true for setup, false for teardown
	 */
	private void runPlugins( ClientProfile planList, File previousFile, boolean setup, 
										RunStatus quitStatus, DataOutputStream writeLog ) {
		boolean status;
		FileEntry fileEntry;
		StringBuffer causeOfProblem;
		String errMessage;
		BackupLogEntry syncLogger;

		for ( int i = 0; i < planList.getPlugins().size(); i++ ) {
			causeOfProblem 	= new StringBuffer();

			if( !((RestorePlugin)planList.getPlugins().get(i)).isEnabled()){
				continue;
			}

			// Plugins are matched by comparing previousFile's name with their sub path.
			if ( previousFile != null ){
				if ( !previousFile.getName().equals(((RestorePlugin)planList.getPlugins().get(i)).getSubPath()) ){
					continue;
				}
			} 
			
			if ( progressReporter != null ){
				progressReporter.showError( Messages.getInstance().getFormatted( "STS_PROCESSING", 
						((RestorePlugin)planList.getPlugins().get(i)).getSubPath()));
			}
			
			// Only direction 0 calls setupPlugin. Other directions add the plugin's sync job
			// without a setup step.
			if( setup == true ) {
				if ( planList.getDirection() == 0 ){  
					causeOfProblem.setLength(0);
					status = ((RestorePlugin)planList.getPlugins().get(i)).setupPlugin( planList.getDirection(), 
									causeOfProblem, 
									this.progressReporter);
					if( status ) {
						fileEntry = ((RestorePlugin)planList.getPlugins().get(i)).createSyncJob();
						if ( fileEntry != null ){
							planList.getIncludedObjects().add( fileEntry );
						}
					} 
					else {
						errMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_BACKUP", 
								((RestorePlugin)planList.getPlugins().get(i)).getSubPath(), causeOfProblem.toString());
						ActivityLog.instance.log(40000, this, errMessage);
						syncLogger = new BackupLogEntry(errMessage, 6, 0L);
						syncLogger.writeTo( writeLog, stats );
					}
				}
				else {
					fileEntry = ((RestorePlugin)planList.getPlugins().get(i)).createSyncJob();
					if ( fileEntry != null ){
						planList.getIncludedObjects().add( fileEntry );
					}
					
				}
			}
			else {
				causeOfProblem.setLength(0);
				status = ((RestorePlugin)planList.getPlugins().get(i)).tearPlugin( 
						planList.getDirection(), quitStatus, causeOfProblem, 
						this.progressReporter);
				// A failed teardown is logged and the loop goes on to the remaining plugins.
				if( status == false ) {
					errMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_RESTORE", 
							((RestorePlugin)planList.getPlugins().get(i)).getSubPath(), causeOfProblem.toString());
					ActivityLog.instance.log(40000, this, "Unable to restore for plugin: " + errMessage );
					syncLogger = new BackupLogEntry(errMessage, 6, 0L);
					syncLogger.writeTo( writeLog, stats );
				}
			}
		}
	}

	/**
	 * Sends the given files to the server, one request per file.
	 * 
	 * @param files the entries to send
	 * @param doExcludes absolute paths to skip
	 * @param dirList collects the warnings returned by the server
	 * @return false if a request failed
	 */
	private boolean sendFilesToServer(int jobId, List files,
			List doExcludes, ClientProfile prof, StringBuffer dirList) {
		URLConnection urlConn;
		OutputStream outwardDataLine;
		InputStream inwardDataLine;
		ProtocolMessage message;
		FileUploadRequest request;

		String urlStr = buildBatchUrl(prof
				.getServerUrlPart( this.progressReporter.getThreadCount()));
		File file;
		String serverPath;
		boolean proceedOn = true;

		// A job number of 0 or less sends nothing and returns true.
		if (jobId > 0) {
			for (int i = 0; i < files.size(); i++) {
				file = new File(((FileEntry) files.get(i)).getName());
				if (doExcludes.contains(file.getAbsolutePath())) {
					continue;
				}
				running = prof.isDeleteFromServer();
				active = prof.isBidirectionalSync();
				serverPath = ((FileEntry) files.get(i)).getPath();

				try {
					// The timeout of 86400000 ms is 24 hours per file.
					urlConn = openConnection( urlStr,
							86400000 );

					outwardDataLine = urlConn.getOutputStream();

					request = new FileUploadRequest(jobId);
					request.setSource(file, serverPath);
					request.setJobNumber(jobId);
					request.setPassword(prof.getPassword());
					request.setProfileName(prof.getProfileName());
					request.attachFile(file);
					request.setUserName(prof.getUserEmail());
					request.writeTo(outwardDataLine);

					// The reply is read before either stream is closed. A type 5 reply is a
					// warning and is appended to dirList with a CRLF.
					inwardDataLine = urlConn.getInputStream();

					message = ProtocolMessage.readFrom(inwardDataLine);
					outwardDataLine.close();
					inwardDataLine.close();

					if (message.getType() == 5) {
						ActivityLog.instance.log(20000, this, ((TextMessage) message)
										.getText());
						dirList.append(
								((TextMessage) message).getText())
								.append("\r\n");
					}

				} catch (Throwable e) {
					this.errorMessage = e.getMessage();
					proceedOn = false;
					break;
				}
			}
		}
		return proceedOn;
	}

	/**
	 * Zips the given log file and sends it to the server as a restore summary.
	 * 
	 * @param message the server address part used to build the request URL
	 * @param rsumFile the log file to zip and send
	 */
	public final void sendRestoreSummary( String userIdValue, String password, long backupId,
										String message, File rsumFile, int type, long newestFileTime ){
		URLConnection 			urlConn;
		OutputStream 			outwardDataLine;
		InputStream 			inwardDataLine;
		ProtocolMessage			msg = null;
		String					urlStr; 
		SummaryFileTransfer 	request;
		
		try {
			File summaryFile = TempFileManager.getInstance().createTempFile( "rsum", true, ".zip" );
			ZipArchiver zipArchiver = new ZipArchiver( summaryFile.getAbsolutePath(), true );
			zipArchiver.setUseRelativePaths( false );
			zipArchiver.addFile( rsumFile.getAbsolutePath());
			zipArchiver.finishArchive();
			ActivityLog.instance.log(10000, "SyncrifyClientBase", "Sending backup summary to the server along with the log.");

			urlStr = buildBatchUrl( message );
			try {
				// The timeout of 3600000 ms is one hour.
				urlConn = openConnection( urlStr, 3600000 );			
				outwardDataLine = urlConn.getOutputStream();
				request = new SummaryFileTransfer( 0, 0L );
				request.setStartTime( backupId );
				request.setProfileName( password );
				request.setUserName( userIdValue );
				request.setRestoreType( type );
				request.setNewestFileTime( newestFileTime );
				request.setSummaryFile( summaryFile );

				// Send the agent build number to servers at version 626 or later
				if ( clientVersion >= 626 ){
					request.setBuildNumber( BuildInfo.getInstance().getBuildNumber());
				}
				
				request.writeTo( outwardDataLine );			
				inwardDataLine = urlConn.getInputStream();
				msg = ProtocolMessage.readFrom( inwardDataLine );
				
				outwardDataLine.close();
				inwardDataLine.close();

				if ( msg.getType() == 5 ){
					ActivityLog.instance.log(10000, "SyncrifyClientBase", ((TextMessage)msg).getText());
				} else 	if ( msg.getType() == 1 ){
					TextMessage msgTxt = (TextMessage)msg;
					ActivityLog.instance.log(30000, "SyncrifyClientBase", "Unable to send restore summary to the server. " + msgTxt.getText() );
				}
				
			} catch (Throwable e) {
				ActivityLog.instance.log(40000, this, "Unable to send restore summary to the server - " , e );
			}
			summaryFile.delete();
			ActivityLog.instance.log(10000, "SyncrifyClientBase", "Summary sent");
		} catch (Throwable t) {
			ActivityLog.instance.log(40000, this, "Unable to create a zipped file containing backup summary. " + t.getMessage());
		}
	}

	
	/**
	 * Sends the backup summary of a job to the server.
	 * 
	 * @param message the server address part used to build the request URL
	 * @param logFile the zipped log, may be null
	 */
	private void sendBackupSummary( int jobId, String message, File logFile, long newestFileTime){
		String				urlStr;
		URLConnection 			urlConn;
		OutputStream 			outwardDataLine;
		InputStream 			inwardDataLine;
		ProtocolMessage			msg = null;
		BackupSummaryRequest	request;

		urlStr = buildBatchUrl( message );
		
		try {
			urlConn = this.openConnection( urlStr, 3600000 );			
			outwardDataLine = urlConn.getOutputStream();
			
			request = new BackupSummaryRequest( jobId, 0L );
			request.setTotalBytes( stats.totalBytes );
			request.setSummaryLastModified( stats.totalFiles);
			request.setErrorCount( stats.errorCount );
			request.setSummaryFile( logFile );
			
			// Send the agent build number to servers at version 626 or later
			if ( clientVersion >= 626 ){
				request.setBuildNumber( BuildInfo.getInstance().getBuildNumber());
			}
			
			// Below 795, -1 is sent in place of the time.
			if ( clientVersion >= 795 ){
				request.setSummaryTime( newestFileTime );
			} else {
				request.setSummaryTime( -1L );
			}
			
			request.writeTo( outwardDataLine );			
			inwardDataLine = urlConn.getInputStream();
			msg = ProtocolMessage.readFrom( inwardDataLine );
			
			outwardDataLine.close();
			inwardDataLine.close();

			if ( msg.getType() == 5 ){
				ActivityLog.instance.log(10000, "SyncrifyClientBase", ((TextMessage)msg).getText());
			}  
		} catch ( ConnectException e ){ 
			phase = 0;
			errorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_FIREWALL",
					message );
			logMessage( 3, errorMessage );			
		} catch (MalformedURLException e) {
			errorMessage = Messages.getInstance().getFormatted( "ERROR_UNABLE_TO_CONNECT_SHOW_ERROR",
					e.getMessage() );						
			phase = 0;
			reportProgress();
			ActivityLog.instance.log(40000, this, "Unable to connect to the server.", e);			
		} catch (IOException e) {
			errorMessage = Messages.getInstance().getFormatted( "ERROR_UNABLE_TO_CONNECT_SHOW_ERROR",
					e.getMessage() );			
			phase = 0;
			reportProgress();
			ActivityLog.instance.log(40000, this, "Unable to connect to the server.", e);			
		} catch (ArchiveException e) {
			errorMessage = Messages.getInstance().getFormatted( "ERROR_UNABLE_TO_CONNECT_SHOW_ERROR",
					e.getMessage() );						
			phase = 0;
			reportProgress();
			ActivityLog.instance.log(40000, this, "Unable to connect to the server.", e);			
		}
	}
	
	/**
	 * Same as the eight-argument sendEmail with the last two values left null.
	 */
	protected final boolean runSession( String message, 
							String u, 
							String password, 
							String profile, 
							String encryptionKey, 
							String totalFiles ){
		return sendEmail( message, u, password, profile, encryptionKey, totalFiles, null, null );
	}

}
