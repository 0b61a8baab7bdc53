package com.velronia.syncrify.client;

import logging.Logger;
import app.build.ServerInfo;
import core.LogSource;
import protocol.BatchResponse;
import protocol.BusyResponse;
import com.velronia.syncrify.protocol.ErrorResponse;
import protocol.RequestHeader;
import com.velronia.syncrify.protocol.ProtocolMessage;
import records.RecordParseException;
import com.velronia.crypto.FileUtils;
import app.sysutil.PathPair;
import app.crypt.TempFileManager;
import com.velronia.version.BuildInfo;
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
import java.util.HashMap;
import java.util.Map;

/**
 * Run state lives in fields shared between steps. runBackup resets only serverRejected and
 * currentProfile, so attemptCount, totalBytes, batchId, serverBuildNumber and the others keep the
 * previous run's values until the server reply overwrites them.
 */
public final class BackupRunner implements LogSource, ClientCallbacks {

	/**
	 * The default is 1024^4 = 1,099,511,627,776 bytes. The L suffixes keep the product from
	 * overflowing int. A non-numeric property throws NumberFormatException when the class loads.
	 */
	private static long maxFilePartSize = Long.parseLong(System.getProperty("max.file.part", ""+ (1024L * 1024L * 1024L * 1024L) ));

    /**
     * 3,600,000 ms is one hour.
     */
    private static final int HTTP_READ_TIMEOUT = 3600000; 	// Timeout (in ms) for the connection to the server.
    private static final String module = "SyncrifyClientBase";
	public static final int JOB_BUSY = -10125;

	private TransferStats transferStats = new TransferStats();
	private BackupListener statusListener;
	private long lastBatchTime = 0L;
	private String batchId;
	private boolean serverRejected = false; 
	private int maxRuntimeForJob = -1;
	private BackupProfile currentProfile = null;
	private boolean done = false;					// Set when the server asks for the single-threaded model.
	private String errorMessage;
	private String extraSelectionFilter = "";
	private int jobState = 1;
	protected boolean showStatus = false;
	private boolean cancelled = false;
	private boolean enabled = true;
	private boolean processing = false;
	private int fileCount;
	private boolean folderCacheEnabled = false;
	private BackupQueue backupQueue;
	private BackupQueue lastQueue;
	private boolean paused = false;

 	private int attemptCount = 0;
 	private long totalBytes = 0L;
 	private int serverBuildNumber = 433;	// Overwritten with the build number that the server reports.
	
   	/**
   	 * Runs backup for the given profile. Returns any of the following values:<br>
   	 * >= 0: indicates backup completed and returning value indicates the count of errors.<br> 
   	 * -1: fatal errors occurred such that the backup job could not complete.<br>
   	 * -2: the server reported an internal error while receiving the profile.
   	 */
	public final int runBackup( BackupProfile profile, File singleFolder, File parentSingleFolder, boolean processTabFile ) {

		int result 		= -1;
		long startTime 	= System.currentTimeMillis();

		currentProfile = profile;
		serverRejected = false;
		statusListener.updateCurrentlyRunningBackupIndex( -1 );

		// Test connectivity and read server build number
		ServerInfo sInfo = fetchServerInfo( profile.getServerUrl(statusListener.getPreferredHostIndex())); 
    	// Without server info, processing counts as false.
    	processing = (sInfo == null) ? false : sInfo.isProcessing();

    	// Free edition, or a server that is still processing, cannot run Server-to-Client; fall back to Client-to-Server.
    	if ( ( ClientConfig.getInstance().isFreeEdition() || processing ) && ( profile.getDirection() == 2 )) {
    		Logger.log( 30000, this, "Forcefully changing direction from ServerToClient to ClientToServer." );
    		profile.setDirection( 0 );
    	}
    	
    	if ( sInfo != null && sInfo.getBuildNumber() < 710 && profile.isDeleteAfterBackup() ) {
    		profile.setDeleteAfterBackup( false );
    		Logger.log( 20000, this, "Delete file after backup is on but the server build number is less than 710. Disabling this feature." );
    	}
    	
		if ( profile.isDeleteAfterBackup() ) {
    		
    		// Validations related to deleting files from clients
    		if ( !profile.isDeleteAfterBackupAllowed() ) {
       			Logger.log( 30000, this, "deleteFilesAfterBackup is enabled but EnableDeleteAfterBackup.txt is not found. Will disable it." );
        		profile.setDeleteAfterBackup( false );
    		} else {
    		
       	   		if ( profile.isDeleteFromServer() ) {
                	Logger.log( 20000, this, "Forcefully disabling DeleteFromServer since delete from client is enabled." );
                	profile.setDeleteFromServer( false );
                }
                
                if ( profile.isUseVss() ) {
                	Logger.log( 20000, this, "Cannot use VSS when delete from client is enabled" );
                	profile.setUseVss( false ); 
                }
            }
		}

		// Two-way sync and "Delete files from server" must not be checked at the same time.
		if ( System.currentTimeMillis() == -1L && profile.getDirection() == 1 && profile.isDeleteFromServer() ) {
			profile.setDeleteFromServer( false );
			Logger.log( 30000, this, "Both 'Two-way sync' as well as 'Delete files from server' are checked. They cannot be checked at the same time. Files won't be deleted from the server." );
		}

		int jobNumber = 0;
		// Create a log file that will capture the events that take place during the actual run. This file 
		// resides on the client.
		DataOutputStream dos = null;
		File dataLogFile = null;
		try {	
			// If this fails, dos stays null. Later writes to it are guarded with dos != null.
			dataLogFile = TempFileManager.getInstance().createTempFile( "dataLog", false, null );
			dos = new DataOutputStream( new BufferedOutputStream( new FileOutputStream( dataLogFile )));
		}
		catch ( IOException e ) {
			Logger.logException( 40000, this, e.getMessage(), e );
		}

		String extraInfoForLog = " Could not run backup for " + profile.getName();
		

		// Step 1. Make sure that the server can be reached.
		if ( !checkServerVersion( profile.getServerUrl(statusListener.getPreferredHostIndex())) ) {
			serverRejected = true; 
			EventNotifier eNotifier = new EventNotifier();
			eNotifier.notifyError( 200, new StringBuilder( "Unable to connect to server: " ).append( profile.getServerUrl(statusListener.getPreferredHostIndex()) ).append( "." ).append( extraInfoForLog ).toString() ); 
		}
	
		
    	// Step 2. Register the click with the server.
		ServerClient cUtils = new ServerClient();
    	// Each later step runs only while no earlier step has rejected the run. The read-only
    	// status check in step 5 runs regardless.
    	if ( !serverRejected ) {
    		String postUrl = ServerClient.buildOperationUrl( profile.getServerUrl(statusListener.getPreferredHostIndex()), "click" );
    		if( !registerWithServer( postUrl ) ) {
    			serverRejected = true;
    			EventNotifier eNotifier = new EventNotifier();
    			eNotifier.notifyError( 201, new StringBuilder( "Server ran out of licenses." ).append( extraInfoForLog ).toString() ); 
    		}
    	}

        if ( sInfo != null ) {
			boolean clientIsNewerThanServer = false;
			// Step 3. Abort the backup if the client build is newer than the server build, unless the
			// "anctctos" file exists.
			File agreementAcceptanceFile = new File( AppEnvironment.getInstance().getConfigFolder(), "anctctos" );
			if ( !agreementAcceptanceFile.exists()) {
				// Only trust a server time that is set and not later than the client's clock.
				if ( sInfo.getServerTime() >= 10000 && sInfo.getServerTime() <= System.currentTimeMillis() ) {
					if ( sInfo.getBuildNumber() < BuildInfo.getInstance().getBuildNumber() && sInfo.getPatchBuildNumber() >= 200 && sInfo.getPatchBuildNumber() < BuildInfo.getInstance().getBuildNumber() ) 
						clientIsNewerThanServer = true;
				}
			}		
	        if ( clientIsNewerThanServer ) {
				serverRejected = true;							
				Logger.log( 40000, this, "Client is using a newer build than the server. Must upgrade server before continuing." );
				EventNotifier eNotifier = new EventNotifier();
				eNotifier.notifyError( 205, new StringBuilder( "Client's build is newer than the server. Must upgrade the server. " ).append( extraInfoForLog ).toString() ); 
	        }
        }
     
 		// Step 4. Backup profile data on the server if it is marked to be backed up
	    if ( !serverRejected ) {
	    	if (  profile.isProfileBackupEnabled() ){
				backupProfile( profile );
			}
		}
	    
		// Step 5. Determine if profile being backed up has been set to be read-only on the server.
	    // If so, flip it to S to C.
		if ( profile.getDirection() != 2 && cUtils.fetchProfileStatus(profile) == 1 ) {
			Logger.log( 30000, this, "The profile: " + profile.getName() + " is set to read-only on the server. Flipping the direction to Server-To-Client." );
			profile.setDirection( 2 );
		}
		
    	// Step 6. Send the profile to the server.
		try {
			if ( !serverRejected ) {
				if ( sInfo.getBuildNumber() < BuildInfo.getInstance().getBuildNumber() )
					Logger.log( 30000, this, "This client is trying to connect to an older server build. Upgrade to the server build to use newer features." );

				int answer;
				// Server-to-Client skips the upload and counts as accepted.
				if ( profile.getDirection() == 2 ) {
					answer = 1;
				}
				else {
					String uploadUrl = ServerClient.buildOperationUrl( profile.getServerUrl(statusListener.getPreferredHostIndex()), "uppr" );
					String profileData = profile.getProfileData();
					if ( profile.isHideEncryptionPassword() ) {
						// Send a copy of the profile that holds only a hash of the encryption password.
						String realPassword = profile.getEncryptionPassword();
						// The encryption password is swapped out only long enough to write the
						// temporary file, then restored, so the in-memory profile keeps the real
						// one.
						profile.setEncryptionPassword( "Hidden " + realPassword.hashCode() );
						File tempProfile = TempFileManager.getInstance().newTempFile( "prof" );
						profile.saveToFile( tempProfile.getAbsolutePath() );
						profileData = FileUtils.readFile( tempProfile );
						profile.setEncryptionPassword( realPassword );
						tempProfile.delete();
					}
					Map<String, String> params = new HashMap<>( 5 );
					params.put( "uid", profile.getUserEmail() );
					params.put( "pwd", profile.getPassword() );
					params.put( "dir", "" + profile.getDirection() );
					params.put( "cver", "" + BuildInfo.getInstance().getBuildNumber() );
					params.put( "fileName", profile.getFileName() );
					params.put( "data", profileData );
					String reply = new RestClient().post( uploadUrl, params );
					// Reply codes: 0 means no reply, 1 ok, 2 authentication failure, 3
					// unrecognised reply and 4 server error. Only 2 and 4 stop the run; after 0 or
					// 3 the job request still goes ahead.
					if ( reply == null ) {
						Logger.log( 40000, this, "Unable send profile to server. Server returned null" );
						answer = 0;
					}
					else if ( reply.trim().equalsIgnoreCase( "ok" ) ) {
						answer = 1;
					}
					else if ( reply.trim().startsWith( "Ok: " ) ) {
						Logger.log( 20000, this, reply.substring( 4 ) );
						answer = 1;
					}
					else if ( reply.trim().equals( "-" ) ) {
						// The English text goes to the log, and the localized message replaces it
						// for the progress display.
						errorMessage = "Authentication failed. Ensure email and password are correctly specified.";
						jobState = 0;
						Logger.log( 40000, this, errorMessage );
						errorMessage = Messages.getInstance().get( "ERROR_AUTH_FAILED" );
						updateProgress();
						answer = 2;
					}
					else if ( reply.trim().startsWith( "Error:" ) ) {
						errorMessage = reply.trim();
						jobState = 0;
						Logger.log( 40000, this, errorMessage );
						updateProgress();
						answer = 4;
					}
					else {
						Logger.log( 40000, this, "Unable to send profile to server. " + reply );
						answer = 3;
					}
				}

				if ( answer == 2 ) {
					serverRejected = true;
					EventNotifier eNotifier = new EventNotifier();
					eNotifier.notifyError( 202, new StringBuilder( "Authentication failed" ).append( extraInfoForLog ).toString() );
				}
				else if ( answer == 4 ) {
					serverRejected = true;
					// The only place that produces -2.
					result = -2;
					EventNotifier eNotifier = new EventNotifier();
					eNotifier.notifyError( 206, new StringBuilder( "Internal server error" ).append( extraInfoForLog ).toString() );
				}
			}
		
		} catch ( IOException e ) {
			Logger.log( 40000, this, "Unable to send profile data to the server. " + e.getMessage() );
		}
		
		StatusReporter.getInstance().setRunning( true );

		// Step 7. Request a job number from the server.
		if ( !serverRejected ) {
			// Set before the job request, because the server reply (field 6) can turn it on. The
			// check below can then turn it off again.
			folderCacheEnabled = profile.isLocalCacheEnabled();
			// The last argument is 0 unless both single-folder arguments are given, then 1 for a
			// directory or 2 for a file.
			jobNumber = startBackupJob( profile.getServerUrl(statusListener.getPreferredHostIndex()),
	    							 profile.getUserEmail(), 
	    							 profile.getPassword(),
	    							 profile.getTopLevelFolders().size(), 
	    							 profile.getEncryptionPassword(), 
	    							 profile.getName(),
	    							 profile.getNumVersionsToKeep(),
	    							 profile.getTimeZoneOffset(),
	    							 profile.getBackupType(),
	    							 dos,
	    							 (profile.getDirection() == 2),
	    							 profile.getDirection(),
	    							 profile.isDeleteFromServer(),
	    							 (singleFolder == null || parentSingleFolder == null) ? 0 : (singleFolder.isDirectory() ? 1 : 2) );
		
			boolean isCacheUsed = false;
			if ( profile.getEncryptionPassword().length() > 0  && System.getProperty("disable.FolderCache.WhenEncryptionIsUsed", "false").equals("true"))
				isCacheUsed = true;				
			// The cache is disabled when profile backup is enabled, or when encryption is used and
			// the disable.FolderCache.WhenEncryptionIsUsed property is "true".
			if ( ( isCacheUsed || profile.isProfileBackupEnabled() ) && folderCacheEnabled ){
				folderCacheEnabled = false;
				Logger.log( 20000, this, "Although job is configured to use local cache, it will be disabled. Two-way sync is enabled." );
			}
		}
		
		// Server-to-Client needs a server build of 545 or later.
		if ( !serverRejected && serverBuildNumber < 545 && profile.getDirection() == 2 ) {

			// serverBuildNumber comes from the job reply and stays at 433 if the server omits it,
			// so this check must follow the job request.
			String reason = "The build number of the server must be at least 545 in order to use Server to Client in the direction field.";

			Logger.log( 40000, this, reason );
			errorMessage = Messages.getInstance().get( "ERROR_UNEXPECTED_RESP_FROM_SERVER" );
			jobState = 0;
			updateProgress();
			serverRejected = true;

			EventNotifier eNotifier = new EventNotifier();
			eNotifier.notifyError( 203, 
							new StringBuilder("Cannot run Server-to-client direction with an older server.").append( extraInfoForLog ).toString() ); 

		} 
		
		// Hand the run's log file to the listener and the status reporter.
	    statusListener.setLogFile( dataLogFile );
	    StatusReporter.getInstance().setLogFile( dataLogFile.getAbsolutePath() );
		if ( !serverRejected ) {
			StatusReporter.getInstance().setServerBuild( serverBuildNumber );
			Logger.log( 20000, this, "Backup started for profile: " + profile.getName() + ". Job number: " + jobNumber );			
			EventNotifier eNotifier = new EventNotifier();
			eNotifier.notifyInfo( 100, new StringBuilder( "Backup started for profile: " ).append( profile.getName() ).append( ". Job number: " ).append( jobNumber ).append( "" ).toString() ); 
			notifyJobMonitor( jobNumber, profile, true, 1 );
			
			// Step 8. Backup files now.
			result = backupProfileFiles( jobNumber, profile, dos, singleFolder, parentSingleFolder, dataLogFile, processTabFile );
			if ( result == -1 ) {
				Logger.log( 20000, this, "Backup completed for profile: " + profile.getName() + ". Job number: " + jobNumber + "It failed" );
			}
			else if ( result == 0 ) {
				Logger.log( 20000, this, "Backup completed for profile: " + profile.getName() + ". Job number: " + jobNumber + ". It was successful." );
			}
			else {
				Logger.log( 20000, this, "Backup completed for profile: " + profile.getName() + ". Job number: " + jobNumber + ". It ran with " + result + " errors." );
			}
			
			if (  StatusReporter.getInstance().isJobReportingEnabled() ) {
				notifyJobMonitor( jobNumber, profile, false, 1 );
				StatusReporter.getInstance().reportJob( false, jobNumber, profile.getName() );
			}
		}
		else {
			try { dos.close(); } catch( IOException e ) {}
		}
		
		
		StatusReporter.getInstance().setRunning( false );	    
		
		// Step 9. Update status as to what happened.
		statusListener.updateCurrentlyRunningBackupIndex( -1 );
		statusListener.updatePercentComplete( 100 );

		long endTime = System.currentTimeMillis();
		String timeTaken = FileUtils.formatDuration( endTime - startTime );
		String msg = Messages.getInstance().format( "STS_BACKUP_DONE", timeTaken );
		statusListener.displayStatus( msg );
		
		// 30L*86400L*1000L = 2,592,000,000 ms. Long arithmetic keeps this from overflowing int.
		// The result is 2 when attemptCount is 1 and totalBytes is above that cutoff; otherwise it
		// is attemptCount itself.
		int isAboutToLapse = attemptCount == 1 &&  totalBytes > (System.currentTimeMillis() - 30L*86400L*1000L) ? 2 : attemptCount;

		try {
			// The profile is reloaded by name, and only scheduled profiles get the last run time
			// and retry state.
			if ( sInfo != null || result >= 0 ) {
				BackupProfile profile2 = new BackupProfile( profile.getName() );
				if ( profile2.isLoaded() && profile2.getRunMode().equals( BackupProfile.RUN_MODE_SCHEDULED )) {
					profile2.setLastRunTime( System.currentTimeMillis() );
					if ( backupQueue != null ) {
						if ( backupQueue.state == BackupQueue.BackupResult.PENDING ) {
							profile2.setRetryCount( backupQueue.getRetryCount() );
							// Stored as code|attempts|firstSeen|lastSeen. A cleared result resets
							// the count to 0 and the info to an empty string.
							profile2.setRetryInfo( backupQueue.code + "|" + backupQueue.attempts + "|" + backupQueue.firstSeen + "|" + backupQueue.lastSeen );
						}
						else if ( backupQueue.state == BackupQueue.BackupResult.CLEARED ) {
							profile2.setRetryCount( 0 );
							profile2.setRetryInfo( "" );
						}
					}
					profile2.setModified( false );
				}
			}
			statusListener.backupCompleted( result, endTime - startTime, isAboutToLapse, profile.getNotificationOption(), batchId );		
		} catch ( Throwable t ) {
			Logger.logException( 40000, this, t.getMessage(), t );
		}
		return result;
	}


    /**
     * Requests a backup job to be started on the server and returns the job number. Returns -1 on failure.
     * When the server is busy, the first call retries once a minute, up to 200 times; a retry call
     * returns JOB_BUSY instead.
     * 
     * @param eP Only the hash code of this password is sent to the server.
     */
    private int requestBackupJob(String suppliedServer,
								 String e,
								 String p,
								 int totalFolders,
								 String eP,
								 String profileName,
								 int saveVersions,
								 int timeZoneOffset,
								 int backupOptions,
								 DataOutputStream dos,
								 boolean isFirstCall,
				    			 boolean b20dirtab,
				    			 int hDirs,
				    			 boolean deleteFiles,
				    			 int hSingleFolder ) {
    	
        // Guard on the client's own build number, checked before any connection is made.
        if ( BuildInfo.getInstance().getBuildNumber() < 20 )
            throw new RuntimeException( "Build number cannot be less than 20" );
   	
        // Step 1. Construct the URL for the server.
        String updateUrl = buildBrowseUrl( suppliedServer );
        
        try {
        	
        	// Step 2. Connect to the servlet
        	URLConnection urlConn = null;
            urlConn = openConnection( updateUrl, HTTP_READ_TIMEOUT );
            
            // Step 3. Get a handle to output stream.
            OutputStream os = urlConn.getOutputStream();

            // Step 4. Build Header and connect to the site to get the response.
            RequestHeader h = new RequestHeader();
            
            if ( Logger.isEnabled( module ) ) Logger.log( 10000, module, "Timezone on client: " + timeZoneOffset );
            h.setTimeZoneOffset( timeZoneOffset );
            h.setUserEmail( e );
            h.setPassword( p );
            // Only the password's hashCode goes in the header. Option 0 flags that encryption is
            // in use, and an empty or null password sends hash 0.
            if ( eP!=null && eP.length() > 0 ) {
            	h.addOption( 0 );
            	h.setEncryptionHash( eP.hashCode() );
            }
            else
            	h.setEncryptionHash( 0 );
            // backupOptions 2 maps to option 1 and 3 maps to option 2. Any other value adds
            // neither.
            if ( backupOptions == 2 )
            	h.addOption( 1 );
            else
        	if ( backupOptions == 3 )
        		h.addOption( 2 );
        
            if ( b20dirtab )
            	h.addOption( 3 );
           	
        	// hDirs carries the profile direction. 0 (Client-to-Server) adds option 4 and 1
        	// (two-way) adds option 5. For 2 (Server-to-Client), b20dirtab already added option 3.
        	if ( hDirs == 0 )
           		h.addOption( 4 );
           	
        	if ( hDirs == 1 )
           		h.addOption( 5 );
                 
           	if ( deleteFiles )
           		h.addOption( 6 );
           	
        	// hSingleFolder is 0 for a full run, 1 for a single directory and 2 for a single file.
        	// Options 7 and 8 together mean a directory.
        	if ( hSingleFolder > 0 ) {
           		h.addOption( 7 );
           		if ( hSingleFolder == 1  )
               		h.addOption( 8 );
        	}
           	             
            Logger.log( 10000, module, "Header option: " + h.getOptions() );
            
            h.setProfileName( profileName );
            h.setTotalFolders( totalFolders );
            h.setNumVersionsToKeep( saveVersions );
            h.setBuildNumber( BuildInfo.getInstance().getBuildNumber() );
            // The whole header must be written before the input stream is opened to read the
            // reply.
            h.writeTo( os );

        	InputStream in2Server = urlConn.getInputStream();
        	ProtocolMessage sr = null;
        	try {
	            sr = ProtocolMessage.read( in2Server );
	        } catch ( RecordParseException e1 ) {
	            throw e1;
	        }
	        finally {
	        	// Both streams are closed whether parsing succeeds or throws, before any retry
	        	// opens a new connection.
	        	os.close();
	        	in2Server.close();
	        }
	        
		    // Only error code 3 marks the server as rejecting. Other error codes fail this job
		    // with -1 but leave serverRejected as it was.
		    if ( sr.getType() == 1 ) {
		    	ErrorResponse er = ( ErrorResponse ) sr;
		    	errorMessage = er.getMessage();		    	
		    	if ( er.getErrorCode() == 3 )
		    		serverRejected = true;
				jobState = 0;
				updateProgress();
				logMessage( 3, errorMessage );			       	         
		        return -1;
		    }
		    else if ( sr.getType() == 16 ) {
	        	// Only the first call loops. Nested calls pass isFirstCall=false and return
	        	// JOB_BUSY at once, so recursion never goes deeper than one level. The wait is at
	        	// most 200 × 60000 ms, about 200 minutes plus request time.
	        	if ( isFirstCall ) {
	        		for ( int k=0; k < 200; k++ ) {			// Retry for max 200 minutes
	        		
	        			BusyResponse br = ( BusyResponse ) sr;
	        			statusListener.displayStatus( br.getBusyMessage() ); 
	        			
	            		try { 
	            			
	            			Logger.log( 20000, this, "Server is busy. Waiting for the server to free up.");
	            			// An interrupt only cuts the current wait short. The loop still runs
	            			// to its 200 retries or an abort.
	            			Thread.sleep( 60000 );
	            		} catch ( InterruptedException e1 ) {}
	            		int ret = requestBackupJob(suppliedServer, e, p, totalFolders, eP, profileName, saveVersions, timeZoneOffset, backupOptions, dos, false, b20dirtab, hDirs, deleteFiles, hSingleFolder);
	            		
	            		// Any result other than JOB_BUSY ends the wait, including -1 from a nested
	            		// failure. That result is returned as is.
	            		if ( ret != JOB_BUSY ) {
	            			if ( System.currentTimeMillis() == 2320 ) {
	            				in2Server.close();
	    	                    os.close();
	            			}
	            			return ret;
	            		}

	        			// Abort is checked only after a retry comes back busy. Breaking out leads
	        			// to the same rejection as running out of retries, and the log message is
	        			// the same too.
	        			if ( statusListener.isBackupAborted() ) {
	        				errorMessage = Messages.getInstance().get("LM_BACKUP_ABORTED");
	        				break;
	        			}
	            	}
        			serverRejected = true;
        			jobState = 0;
        			updateProgress();
	    	        logMessage( 3, "Server is busy running the same profile from another client." );			       	         
	    	        return( -1 );
	        	}
	        	else {
	        		return JOB_BUSY;
	        	}
	        }
		    else if (sr.getType() == 5) {
		    	
		        BatchResponse holder    = ( BatchResponse ) sr;
				// The batch data is split on "|". Field 1 is totalBytes, 2 attemptCount, 3 the
				// versioning flag, 4 the server build, 5 paused, 6 folder cache, 7 the extra
				// selection filter, 8 max runtime, 9 single-threaded and 10 batchId. Fields 4 and
				// up are read only when present.
				final PathPair splitter = new PathPair(holder.getData(), "|");
				
				// With fewer than 4 fields the job is rejected as a version mismatch. Fields 1 to
				// 3 are required.
				if ( splitter.count() < 4 ) {
					errorMessage = Messages.getInstance().get( "ERROR_VERSION_MISMATCH" );
					serverRejected = true;
					jobState = 0;
					updateProgress();
					logMessage( 3, errorMessage );
					return -1; 
				}
				
				// If a field fails to parse, this only logs. Values parsed before the failure are
				// kept, later ones keep their old values, and the job number is still returned.
				try {
					attemptCount = Integer.parseInt( splitter.get(2) );
					totalBytes   = Long.parseLong( splitter.get(1) );
					// An attempt count of zero rejects the job, even though the server did hand
					// out a job number.
					if ( attemptCount == 0 ) {
						errorMessage = Messages.getInstance().get( Messages.keyForCode( 2 ) );
						serverRejected = true;
						jobState = 0;
						updateProgress();
						logMessage( 3, errorMessage );			       	         
						return( -1 );
					}
					
					// The warning goes into the run's data log only when the log stream was
					// opened. Field 3 is optional and counts as 0 when absent.
					if ( saveVersions > 0 &&  Integer.parseInt( splitter.getOrDefault( 3, "0" ) ) == 0 ) {
						if ( dos != null ) {
							VersioningWarning vW = new VersioningWarning( Messages.getInstance().get( "ERROR_VERSIONING_NOT_ENABLED" ), 7, 0 );
							vW.write( dos, transferStats );
						}					
					}
					if ( splitter.count() >= 5 )
						serverBuildNumber = Integer.parseInt( splitter.getOrDefault(4, "433") );
					if ( splitter.count() >= 6 )
						paused = splitter.getOrDefault(5, "0").equals( "1" );
					if ( splitter.count() >= 7 && splitter.getOrDefault(6, "0").equals( "1" ) ) {
						folderCacheEnabled = true;
					}
					if ( splitter.count() >= 8 ) {
						extraSelectionFilter = splitter.getOrDefault(7, "0" );
						// A literal "|" would split the field, so the server sends ``` in its
						// place and it is turned back here.
						extraSelectionFilter = FileUtils.replace( extraSelectionFilter, "```", "|", true ).trim();
					}
					
					if ( splitter.count() >= 9 ) {
						// This has its own catch so that a bad field 8 falls back to -1 without
						// skipping fields 9 and 10.
						try {
							maxRuntimeForJob = Integer.parseInt( splitter.getOrDefault(8, "-1" ) );				
						}
						catch( NumberFormatException e2 ) {
							Logger.log( 40000, this, "Invalid value specified for maxRuntimeForJob. " + splitter.get(8) + ". Error: " + e2.getMessage() );
							maxRuntimeForJob = -1;
						}	
					}
					
					if ( splitter.count() >= 10 && splitter.getOrDefault(9, "0").equals( "1" ) ) {
						Logger.log( 20000, this, "Switching to single threaded model upon server's request." );
	        			done = true;
					}

					if ( splitter.count() >= 11 ) {
						batchId = splitter.getOrDefault( 10, "");
					}
					lastBatchTime = System.currentTimeMillis();
				} catch ( Throwable t ) {
					Logger.log( 40000, this, "Unexpected data returned from the server when starting a batch. " + holder.getData()  );
				}		    	   		
		    	
		    }
		    	    
	        // Reached for batch replies and for any reply type not handled above. Error and busy
	        // replies return earlier.
	        return sr.getJobNumber();
    	} catch ( ConnectException e1 ) {
			// ConnectException and MalformedURLException are subclasses of IOException, so their
			// catches must come before the IOException one. Every failure path here returns -1
			// with jobState 0.
			jobState = 0;										
			errorMessage = Messages.getInstance().format( "ERROR_UNABLE_TO_CONNECT_FIREWALL", suppliedServer );
			updateProgress();
	        logMessage( 3, errorMessage );			       	         
	        return( -1 );
    	} catch ( MalformedURLException me ) {
    		errorMessage = "Unable to connect to the server. " + me.getMessage();
    		jobState = 0;
    		Logger.logException( 40000, this, errorMessage, me );
			errorMessage = Messages.getInstance().format( "ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", suppliedServer );
			updateProgress();
	        return( -1 );   		
        } catch ( java.io.IOException ie1 ) { 
        	errorMessage = "Unable to connect to the server. " + ie1.getMessage();
        	jobState = 0;
        	Logger.logException( 40000, this, errorMessage, ie1 );
			errorMessage = Messages.getInstance().format( "ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", suppliedServer );
			updateProgress();
        	return( -1 );
        } catch(RecordParseException re){
        	errorMessage = "Unable to connect to the server. " + re.getMessage();
        	jobState = 0;
        	Logger.logException( 40000, this, errorMessage, re );
			errorMessage = Messages.getInstance().format( "ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", suppliedServer );
			updateProgress();
        	return( -1 );
        } 
    }    

    
	/**
     * Starts a backup request with the server and returns the job number. In case of an error, returns -1 or
     * throws RuntimeException. 
     */
	protected final int startBackupJob( String suppliedServer,
		    							String e,
		    							String p,
		    							int totalFolders,
		    							String encryptionPassword,
		    							String profileName,
	 									int saveVersions,
	 									int hoursDifference,
	 				    				int backupOptions,
	 				    				DataOutputStream dos,
						    			boolean b20dirtab,
						    			int hDirs,
						    			boolean deleteFiles,
						    			int hSingleFolder ) {
	
		// Only this entry point passes isFirstCall=true, so only it waits out a busy server.
		return requestBackupJob ( suppliedServer, e, p, totalFolders, encryptionPassword, profileName, saveVersions, hoursDifference, backupOptions, dos, true, b20dirtab, hDirs, deleteFiles, hSingleFolder );

	}
}
