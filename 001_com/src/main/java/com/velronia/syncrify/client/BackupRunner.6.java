package com.velronia.syncrify.client;

import com.velronia.syncrify.client.plugin.RestorePlugin;
import core.LogSource;
import errors.RecordParseException;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import logging.AppLog;
import protocol.BackupSummaryRequest;
import protocol.BatchResponse;
import protocol.JobSummaryRequest;
import com.velronia.syncrify.protocol.ProtocolMessage;
import protocol.UploadFileRequest;
import app.sysutil.FileEncryptor;
import app.crypt.TempFileManager;
import sysutil.ZipFileWriter;
import com.velronia.version.BuildInfo;
import versioning.VersioningKit;

public final class BackupRunner implements LogSource, ClientCallbacks {

	/**
	 * Maximum size of one file part.
	 */
	private static long maxFilePartSize = Long.parseLong(System.getProperty( "max.file.part", "1099511627776" /* 1 Tera */ ));

	private TransferStats transferStats = new TransferStats();
	/**
	 * Defaults to 433, which is below every build threshold checked here (626, 795, 958). Until it
	 * is updated, all of those features stay off.
	 */
	private int serverBuildNumber = 433;
	private BackupProfile currentProfile = null;
	private int jobState = 1;
	private boolean cancelRequested = false;
	private boolean autoRetry = true;
	private boolean processing = false;
	private long totalBytes = 0;
	
	private String errorMessage; // Error during upload and other stages
	private BackupResult backupQueue;
	private BackupResult cachedProfileData;
	private boolean aborted = false;
	protected boolean finished = false;
	private BackupListener statusListener;
	
	/**
	 * This method will reach out to the server to collect metadata related to ransomware prevention for the given profile. 
	 * @param oneProfile
	 * @return Meta data for bait file.  
	 */
	private BackupResult fetchRansomwareMetadata( BackupProfile oneProfile ) {
		
		// Servers with a build below 958 get a fresh BackupResult and no server call.
		if ( serverBuildNumber < 958 ) {
			// Older server do not support this feature
			return new BackupResult();
		}
		
		// Find out if the server has an associated bait file
		
		ServerClient cUtils = new ServerClient();
		
		try {
			
			BackupResult answer = cUtils.fetchRwMetadata( oneProfile.getProfileId() );
			answer.applySettings( oneProfile.getRansomwareSettings() );
			
			// The server reports both size and time as -1 when the folder has no bait file.
			if ( answer.fileSize == -1 && answer.lastModified == -1 ) { // This folder doesn't have a bait file. 

				// cachedProfileData must be set before this call, because every branch reads it. A
				// positive cached size means a bait file was associated before, so its absence now
				// counts as removal.
				if ( cachedProfileData.fileSize > 0 ) { // Cached data tells us that we had an association
					// If it was previously associated then we know it is missing.
					answer.state = BackupResult.BaitState.REMOVED;
					// Clear RW data on server so we can start backing up
					cUtils.clearRwp( oneProfile, false );
				} else {
					// If it wasn't previously associated, then we will treat this as non-associated folder
					answer.state = BackupResult.BaitState.NOT_ASSOCIATED;
				}
				
			} else if ( cachedProfileData.state == BackupResult.BaitState.ASSOCIATED ) { // If it was previously associated
				
				// Check that MD5 signature and name are still same as what we locally received.
				if ( cachedProfileData.md5.equalsIgnoreCase( answer.md5 ) == false
						|| cachedProfileData.fileName.equalsIgnoreCase( answer.fileName ) == false ) {
					
					// Possible tampering with the settings; treat the folder as not associated
					answer.state = BackupResult.BaitState.NOT_ASSOCIATED;		
					
				} else {
					// Still associated with the bait file
					answer.state = cachedProfileData.state;
				}
			} else {
				answer.state = cachedProfileData.state;
			}
			
			return answer;
			
			
		} catch (IOException excp ) {
			// On an I/O failure the run continues with a fresh BackupResult instead of failing the
			// backup.
			AppLog.log( 40000, this, "Unable to fetch metadata for ransomware prevention. " + excp.getMessage() );
			return new BackupResult();
		}

	}
	
	/**
	 * Places or checks the ransomware bait file in a top-level folder of the profile.
	 * @param aTopLevelFolderOrFile Represents one top-level folder of the profile
	 * @param serverUrl URL of the server the bait file is fetched from
	 * @return true if top-level folder is to be skipped
	 */
	private boolean handleRansomwareBait( File aTopLevelFolderOrFile, String serverUrl ) {	
		
		// Files can't have a bait file. So skip all files
		if ( aTopLevelFolderOrFile.isDirectory() == false ) {
			return false;
		}		
		
		File baitFile;
		// Only the ASSOCIATED branch can return true. Once the state is set to COMPROMISED, it
		// matches no branch, so later calls reach the final return false.
		if ( backupQueue.state == BackupResult.BaitState.NOT_ASSOCIATED ) {		
			// This top-level folder is where we want to put bait file			
			if ( backupQueue.fileSize > 0 && backupQueue.lastModified > 0 ) {		
				// checkCount counts every attempt, even when the reference file can't be fetched.
				// placedCount rises only after a copy.
				backupQueue.checkCount++;
				File sourceFile;
				if ( ( sourceFile = backupQueue.fetchReferenceFile( serverUrl ) ) != null ) {

					// Place it in the top-level folder
					baitFile = resolveBaitFile( aTopLevelFolderOrFile, backupQueue.fileName );
					if ( baitFile != null ) {
						VersioningKit.getInstance().copyFile( sourceFile, baitFile );
						// Set time modified with what server had in there
						if ( backupQueue.lastModified > 0 ) {
							baitFile.setLastModified(backupQueue.lastModified);
						}
						backupQueue.placedCount++;
					} else {
						AppLog.log( 40000, this, "Invalid bait file name for " + aTopLevelFolderOrFile );
					}
					
				}
			}
			
			// Placing a bait file never skips the folder.
			return false;

			
		} else if ( backupQueue.state == BackupResult.BaitState.REMOVED ) {
			
			// Cached copy of the RWP data says we had a bait file here; remove it
			baitFile = resolveBaitFile( aTopLevelFolderOrFile, cachedProfileData.fileName );	
			if ( baitFile != null ) {
				baitFile.delete();
			}
			
		} else if ( backupQueue.state == BackupResult.BaitState.ASSOCIATED ) {
			
			// => If its missing, raise warning and skip the folder. This will prevent overwriting files with garbage, in case Ransomware encrypted everything
			
			baitFile = resolveBaitFile( aTopLevelFolderOrFile, backupQueue.fileName );
			if ( baitFile == null ) {
				AppLog.log( 40000, this, "Invalid bait file name for " + aTopLevelFolderOrFile );
				return false;
			}
			if ( baitFile.exists() == false ) {
				AppLog.log( 40000, this, "Bait file for ransomware missing. Will skip backup for " + aTopLevelFolderOrFile);
				backupQueue.state = BackupResult.BaitState.COMPROMISED;
				return true;
			}
			
			// => The file is older than what the server has; restore it
			else if ( baitFile.lastModified() < backupQueue.lastModified ) {
				
				File sourceFile;
				if ( ( sourceFile = backupQueue.fetchReferenceFile( serverUrl ) ) != null ) {
					VersioningKit.getInstance().copyFile( sourceFile, baitFile );
					// Make sure time modified is appropriately set
					baitFile.setLastModified( backupQueue.lastModified );
				}
				
				// Go ahead and back up
				return false;
			}
			
			// => The file is there; check its content
			
			else {
				
				try {
					
					String sBaitHash = FileEncryptor.computeMd5( baitFile );
					// The hash comparison ignores case. A mismatch marks the profile COMPROMISED
					// and skips this folder.
					if ( sBaitHash.equalsIgnoreCase( backupQueue.md5 ) ) {
						
						return false;
						
					} else {
						
						AppLog.log( 40000, this, "MD5 signature for bait file does not match. Will skip backup for " + aTopLevelFolderOrFile);
						backupQueue.state = BackupResult.BaitState.COMPROMISED;
						return true;
					}
					
				} catch ( RecordParseException excp ) {
					// Unable to get MD5 signature. Ignore the error and go ahead with upload
					AppLog.log( 40000, this, "Unable to compute MD5 signature for bait file: "+baitFile+". Error: " + excp.getMessage() );
					return false;
				}
				
			}
		}
		
		return false;
	}
	
	/**
	 * Returns the bait file with the given name inside the given folder, or <code>null</code> if the
	 * name does not resolve to a location within that folder.
	 */
	private static File resolveBaitFile( File folder, String name ) {
		if ( name == null || name.length() == 0 ) {
			return null;
		}
		// The canonical-path check keeps the bait file inside the folder. For folder /data/docs,
		// the name "../x" resolves to /data/x, which does not start with "/data/docs/", so null is
		// returned. The name "sub/x" passes.
		File candidate = new File( folder, name );
		try {
			String base = folder.getCanonicalPath();
			// The trailing separator stops a sibling such as /data/docs2 from matching the prefix
			// /data/docs.
			if ( base.endsWith( File.separator ) == false ) {
				base = base + File.separator;
			}
			if ( candidate.getCanonicalPath().startsWith( base ) == false ) {
				return null;
			}
		} catch ( IOException excp ) {
			return null;
		}
		return candidate;
	}
	
	/**
	 * Runs the enabled plugins of a profile. During setup the filter of each plugin is added to the profile;
	 * otherwise the plugins finish their work.
	 * 
	 * @param oneProfile
	 * @param topLevelFolder
	 * @param isSetupPlugin
	 * @param status
	 * @param backupLogWriter
	 */
	private void runPlugins( BackupProfile oneProfile, File topLevelFolder, boolean isSetupPlugin, RestorePlugin.ResultStatus status, DataOutputStream backupLogWriter ) {
		
		for ( int ctr = 0; ctr < oneProfile.getPlugins().size(); ctr ++ ) {
			
			StringBuffer errorMessage = new StringBuffer();
			// A null folder runs every enabled plugin. Otherwise only the plugin named like the
			// folder runs.
			if ( ((RestorePlugin) oneProfile.getPlugins().get(ctr)).isEnabled() == false 
					|| (topLevelFolder != null 
					&& topLevelFolder.getName().equals(((RestorePlugin) oneProfile.getPlugins().get(ctr)).getName()) == false ) ) {
				// If folder is NULL, we process the plugin. If folder is non-null it gets processed when we get to its folder
				continue;
			}
			
			
			if ( statusListener != null ) {
				statusListener.displayStatus( Messages.getInstance().getString("STS_PROCESSING", ((RestorePlugin) oneProfile.getPlugins().get(ctr)).getName() ) );
			}
			
			// Setup or cleanup
			if ( isSetupPlugin ) {
				
				errorMessage.setLength(0);
				// A failed setup writes a warning to the backup log, and that plugin adds no
				// filter.
				if ( ((RestorePlugin) oneProfile.getPlugins().get(ctr)).startBackup( oneProfile, 
						oneProfile.getScratchFolder(), errorMessage, statusListener, serverBuildNumber ) == false ) {
					
					String sMessage = Messages.getInstance().getString("ERROR_UNABLE_TO_BACKUP", ((RestorePlugin) oneProfile.getPlugins().get(ctr)).getName(), errorMessage.toString() );
					AppLog.log( 40000, this, sMessage );
					VersioningWarning officialMessage = new VersioningWarning( sMessage, 6, 0L );
					officialMessage.writeTo( backupLogWriter, transferStats );
					
				} else {
					// Plugin's setup went fine. Get the filter and include it in the profile
					BackupFolder holderObject;
					if ( ( holderObject = ((RestorePlugin) oneProfile.getPlugins().get(ctr)).getFilter() ) != null ) {
					
						AppLog.log( 10000, "PluginFilter", holderObject.getDescription() );
						
						// This changes the profile's include list, so the filter only affects
						// folders read from it after this call.
						oneProfile.getIncludedFolders().add( holderObject );
						
					} else {
						AppLog.log( 10000, "PluginFilter", "Filter object for " +((RestorePlugin) oneProfile.getPlugins().get(ctr)).getName() + " is null." );
					}
				}
				
			} else {
				
				errorMessage.setLength(0);
				// A failed cleanup is logged and written as a warning. The remaining plugins still
				// run.
				if ( ((RestorePlugin) oneProfile.getPlugins().get(ctr)).endBackup( oneProfile.getScratchFolder(), status, errorMessage, statusListener ) == false ) {
					String sMessage = Messages.getInstance().getString("ERROR_UNABLE_TO_RESTORE", ((RestorePlugin) oneProfile.getPlugins().get(ctr)).getName(), errorMessage.toString() );
					AppLog.log( 40000, this, "Unable to restore for plugin: " + sMessage );
					VersioningWarning officialMessage = new VersioningWarning( sMessage, 6, 0L );
					officialMessage.writeTo( backupLogWriter, transferStats );
				}
				
				
			}
			
		}	
	}
	
	
	/**
	 * Uploads each included file that is not in the excluded list to the server.
	 * 
	 * @param jobNumber
	 * @param includedFileHolders
	 * @param excludedFileList
	 * @param oneProfile
	 * @param infoMessage collects informational messages returned by the server
	 * @return <code>true</code> if files were uploaded successfully
	 */
	private boolean uploadFiles( int jobNumber, List<BackupFolder> includedFileHolders, List<ExcludedFile> excludedFileList, BackupProfile oneProfile, StringBuffer infoMessage ) {

		String serverUrl;
		URLConnection servletConnection = null;
		
		// statusListener must be non-null here. Unlike runPlugins, this method does not check it.
		serverUrl = buildBrowseUrl( oneProfile.getServerAddress( statusListener.getPreferredHostIndex() ) );
		
		// A job number of zero or less uploads nothing and still returns true.
		if ( jobNumber > 0 ) {
			
			for ( int ctr = 0; ctr < includedFileHolders.size(); ctr ++ ) {
				
				File currentFile = new File( includedFileHolders.get(ctr).getPath() );
				// Search for current file in the excluded list. If it is found then it will be skipped
				boolean skaip = false;
				Iterator<?> iterator = excludedFileList.iterator();
				ExcludedFile differential;

				while ( iterator.hasNext() ) {
					
					differential = (ExcludedFile) iterator.next();
					// Exclusion needs an exact match against the absolute path. Each file scans
					// the whole excluded list.
					if ( differential.getPath().equals( currentFile.getAbsolutePath() ) ) {
						skaip = true;
						break;
					}
				}
				
				if ( skaip == false ) {
					
					autoRetry = oneProfile.isAutoRetry();
					aborted = oneProfile.isSynchronizeFiles();
					
					//
					// Now, upload file to the remote machine
					//
									
					try {
						
						// The timeout is 86400000 ms, which is 24 hours, to allow large files.
						servletConnection = openConnection( serverUrl, 86400000 );
						OutputStream outputStream = servletConnection.getOutputStream();
						
						UploadFileRequest oneRequest = 
								new UploadFileRequest( jobNumber );
						
						oneRequest.setTarget( currentFile, 
								includedFileHolders.get(ctr).getServerPath() );
						oneRequest.setJobNumber( jobNumber );
						oneRequest.setProfileName( oneProfile.getName() );
						oneRequest.setLoginEmail( oneProfile.getLoginEmail() );
						oneRequest.setSourceFile( currentFile );
						oneRequest.setOptions( oneProfile.getOptions() );
						
						oneRequest.writeTo( outputStream );
						
						InputStream sIn = 
								servletConnection.getInputStream();
						ProtocolMessage response = 
								ProtocolMessage.read( sIn );
						outputStream.close();
						sIn.close();
						
						// Messages from type 5 responses are logged and gathered into infoMessage,
						// one per CRLF-terminated line.
						if ( response.getType() == 5 ) {
							BatchResponse sResponse = (BatchResponse) response;
							AppLog.log( 20000, this, sResponse.getMessage() );
							infoMessage.append( sResponse.getMessage() ).append("\r\n");
						}
					
					} catch ( Throwable excp ) {
						errorMessage = excp.getMessage();
						return false;
					}
			
				}
			}
			
		}
		
		return true;
	}
	
	/**
	 * Zips the backup log and sends it to the server along with the number of files and the total bytes.
	 * @param loginEmail
	 * @param profileName
	 * @param jobStartTime
	 * @param remoteServer
	 * @param backupLogTempFile
	 * @param totalFiles
	 * @param totalBytes
	 */
	public final void sendBackupSummary( String loginEmail, String profileName, long jobStartTime, String remoteServer, File backupLogTempFile, int totalFiles, long totalBytes ) {
		
		try {
			
			//
			// Zip the log file
			//
			File zippedSummaryFile = TempFileManager.getInstance().createTempFile("rsum", true, ".zip" );
			ZipFileWriter zipWriter = 
					new ZipFileWriter( zippedSummaryFile.getAbsolutePath(), true );
			zipWriter.setIncludeFullPath( false );
			zipWriter.addFile( backupLogTempFile.getAbsolutePath() );
			zipWriter.close();
			
			//
			// Send to the server
			//
			
			AppLog.log( 10000, "SyncrifyClientBase", "Sending backup summary to the server along with the log." );
			
			String serverUrl = buildBrowseUrl( remoteServer );
			try {
				// The timeout is 3600000 ms, which is one hour.
				URLConnection connection = openConnection( serverUrl, 3600000 );
				OutputStream outputStream = connection.getOutputStream();
				BackupSummaryRequest request = new BackupSummaryRequest( 0, 0L );
				request.setJobStartTime( jobStartTime );
				request.setProfileName( profileName );
				request.setLoginEmail( loginEmail );
				request.setTotalFiles( totalFiles );
				request.setTotalBytes( totalBytes );
				request.setAttachment( zippedSummaryFile );
				// Only servers with build 626 or later receive the build type.
				if ( serverBuildNumber >= 626 ) {
					request.setBuildType( BuildInfo.getInstance().getBuildType() );
				}
				request.writeTo( outputStream );
				
				InputStream inputStream = connection.getInputStream();
				ProtocolMessage response = ProtocolMessage.read( inputStream );
				outputStream.close();
				inputStream.close();
				
				if ( response.getType() == 5 ) {
					AppLog.log( 10000, "SyncrifyClientBase", ((BatchResponse) response).getMessage() );
				} else if ( response.getType() == 1 ) {
					BatchResponse sResponse = (BatchResponse) response;
					AppLog.log( 30000, "SyncrifyClientBase", "Unable to send restore summary to the server. " + sResponse.getMessage() );
				}
			} catch ( Throwable excp ) {
				AppLog.log( 40000, this, "Unable to send restore summary to the server - ", excp );
			}
			
			//
			// Delete the zipped file from the disk
			//
			
			zippedSummaryFile.delete();
			
			AppLog.log( 10000, "SyncrifyClientBase", "Summary sent" );
			
		} catch ( Throwable excp ) {
			
			AppLog.log( 40000, this,
					"Unable to create a zipped file containing backup summary. " + excp.getMessage()
				);
			
		}
		
	}
	
	/**
	 * This method will upload the job summary along with the zipped log file.
	 * 
	 * @param jobNumber
	 * @param remoteServer
	 * @param zippedSummaryFile points to the local file to be uploaded
	 * @param nextRunInMS specifies when user will execute the next backup
	 */
	private void submitSummaryFile( int jobNumber, String remoteServer, File zippedSummaryFile, long nextRunInMS ) {
			
		String					serverUrl;
		URLConnection servletConnection = null;
		
		serverUrl = buildBrowseUrl( remoteServer );

		try {
			
			servletConnection = openConnection(serverUrl, 3600000);
			
			OutputStream outputStream = 
					servletConnection.getOutputStream();
			JobSummaryRequest request = 
					new JobSummaryRequest( jobNumber, 0L );
			
			// The totals come from transferStats, so they must be final before the summary is
			// sent.
			request.setTotalFiles( transferStats.fileCount );
			request.setTotalBytes( transferStats.byteCount );
			request.setJobStartTime( transferStats.startTime );
			request.setAttachment( zippedSummaryFile );
			if ( serverBuildNumber >= 626 ) {
				request.setBuildType( BuildInfo.getInstance().getBuildType() );
			}
			
			// Older servers do not accept the next run time
			if ( serverBuildNumber >= 795 ) {	
				request.setNextRunTime( nextRunInMS );
			} else {
				request.setNextRunTime( -1L );
			}
			
			request.writeTo( outputStream );

			// Extract the response
			InputStream sIn = 
					servletConnection.getInputStream();
			ProtocolMessage theResponse = 
					ProtocolMessage.read( sIn );
			
			// Close streams and return
			outputStream.close();
			sIn.close();
			
			if ( theResponse.getType() == 5 ) {
				BatchResponse sResponse = (BatchResponse) theResponse;
				AppLog.log( 10000, "SyncrifyClientBase", sResponse.getMessage() );
			}
			
		} catch ( ConnectException excp ) {

			// A refused connection is reported through logMessage and does not call
			// updateProgress.
			this.jobState = 0;
			errorMessage = Messages.getInstance().getString("ERROR_UNABLE_TO_CONNECT_FIREWALL", remoteServer );
			logMessage( 3, errorMessage );
			
		} catch ( MalformedURLException excp ) {
			
			errorMessage = Messages.getInstance().getString("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", excp.getMessage() );
			jobState = 0;
			updateProgress();
			AppLog.log( 40000, this, "Unable to connect to the server.", excp );
			
		} catch ( IOException excp ) {
			
			errorMessage = Messages.getInstance().getString("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", excp.getMessage() );
			jobState = 0;
			updateProgress();
			AppLog.log( 40000, this, "Unable to connect to the server.", excp );
			return;
			
		}	catch ( RecordParseException excp ) {
			
			errorMessage = Messages.getInstance().getString("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", excp.getMessage() );
			jobState = 0;
			updateProgress();
			AppLog.log( 40000, this, "Unable to connect to the server.", excp );
			return;
			
		}
	}

	/**
	 * This method asks the server to send an email on behalf of the given user.
	 * 
	 * @param serverUrl URL the request is posted to
	 * @param uid User ID used to send the message
	 * @param pwd Password which matches the <code>uid</code>
	 * @param recipients recipients of the message; may be empty
	 * @param subject 
	 * @param body
	 * @param attachment attachment content; may be <code>null</code>
	 * @param attachmentFileName file name of the attachment
	 * @param isHtml <code>true</code> if the body is html
	 * @param bodyIsBase64 <code>true</code> if the body is base64 encoded
	 * @return <code>true</code> if the server accepted the message
	 */
	protected final boolean sendEmailWithAttachment( String serverUrl, String uid, String pwd, String recipients, String subject, String body, String attachment, String attachmentFileName, boolean isHtml, boolean bodyIsBase64 ) {

		String response;
		Map<String, String> params = new HashMap<>(5);
		params.put("uid", uid);
		params.put("pwd", pwd);
		params.put("subject", subject);
		// The attachment name is sent only together with non-empty attachment content.
		if (attachment != null && attachment.length() > 0) {
			params.put("at", attachment);
			params.put("atfn", attachmentFileName);
		}
		if ( isHtml ) { params.put("html", "true"); }
		if ( bodyIsBase64 ) { params.put("ib64", "1"); }

		// Send a max of 8MB data
		if ( body.length() > 8388608L ) {
			params.put("body", body.substring(0, 8388608) + "\r\n" + Messages.getInstance().getString("LM_DATA_TRUNCATED") );
		} else {
			params.put("body", body);
		}

		// The recipient parameter is omitted when recipients is null or empty.
		if ( recipients != null && recipients.length() > 0 ) {
			params.put("rc", recipients );
		}

		
		try {

			ServerPoster serverPoster = new ServerPoster();
			response = serverPoster.post(serverUrl, params);

		} catch (IOException e) {
			response = "Unable to contact server to send email. " + e.getMessage();
		}

		if ( response == null ) {
			AppLog.log( 40000, this, "Unable to send email. Server returned null" );
		} else if ( response.trim().equalsIgnoreCase("ok")) {
			AppLog.log( 20000, this, "Email sent to server." );
			return true;
		} else {
			// Anything other than "ok" is an error message from the server
			AppLog.log( 40000, this, response );
		}

		return false;
	}
	
	/**
	 * Same as sendEmailWithAttachment, with no attachment.
	 */
	public final boolean sendEmail( String serverUrl, String uid, String pwd, String recipients, String subject, String body, boolean isHtml, boolean bodyIsBase64 ) {
		return this.sendEmailWithAttachment(serverUrl, uid, pwd, recipients, subject, body, null, null, isHtml, bodyIsBase64);
	}
	
	
	/**
	 * Sets whether files are synchronized.
	 * @param synchronizeFiles
	 */
	public final void setSynchronizeFiles(boolean synchronizeFiles) {
		this.aborted = synchronizeFiles;
	}

	/**
	 * Marks this runner as finished. The argument is ignored.
	 * 
	 * @param newValue
	 */
	public final void markFinished(boolean newValue) {
		this.finished = true;
	}

}
