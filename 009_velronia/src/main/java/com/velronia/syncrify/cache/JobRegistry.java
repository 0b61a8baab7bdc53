package com.velronia.syncrify.cache;

import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.ProcessRunner;
import com.velronia.commons.util.TokenList;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.backupschedule.UpcomingBackupRegistry;
import com.velronia.syncrify.bean.AccessLogHolderBean;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public final class JobRegistry {

	/**
	 * Idle hours after which removeStaleJobs drops a job. Read once at class load from the system
	 * property, default 5; a non-numeric value makes class initialisation fail with
	 * NumberFormatException.
	 */
	public static final int STALE_HOURS = Integer.parseInt( System.getProperty( "syncrify.num.hours.before.stale", "5" ));
	
	private static JobRegistry instance = null;
	/**
	 * Keyed by Integer job number, values are JobDataHolder. Hashtable synchronizes each call, but
	 * the check-then-act sequences in this class are not atomic as a whole.
	 */
	private Hashtable jobs = new Hashtable();
	private int currentInstanceNumber;
	private int startedCount = 0;
	private int peakJobCount = 0;

	/**
	 * Just to provide a simple access to this singleton
	 */
	public static JobRegistry getInstance(){
		// Lazy creation without synchronization; two threads arriving first together could each
		// build an instance.
		if (instance == null){
			instance = new JobRegistry();
		}
		return instance;
	}
	
	/** This class supports only singleton. */
	private JobRegistry () {				
	}	
		
	/**
	 * This method adds an active file to the JobDataHolder. 
	 * 
	 * <p>This method is same as JobDataHolder.addActiveFile with one difference. It also increments the completed file count in the job holder.
	 * </p>
	 * 
	 * @param jobNumber
	 * @param threadName
	 * @param fileSize
	 * @param activeFile
	 */
	public final void addActiveFile( int jobNumber, String threadName, long fileSize, FileSyncState activeFile) {
		// Looks up the job by its boxed number; every per-job method here does the same and
		// silently ignores or logs unknown numbers.
		Integer key = new Integer(jobNumber);
		JobDataHolder jdh = (JobDataHolder) jobs.get(key);
		if ( jdh != null ) {
			// The size stored here is what getActiveFile later compares against the client's sync
			// token, so it must be set before the file becomes visible to other threads.
			activeFile.setSize( fileSize );
			jdh.addActiveFile(activeFile, threadName);
			jdh.incrementCompletedFiles();
		}
		else{
			LoggingFW.log( LoggingFW.ERROR, this, "A holder was added without a valid JOB." );
		}
	}
	
	/**
	 * Removes the specified job
	 * @param jobNumber   The job number to locate the job
	 */
	public final void removeJob( int jobNumber ){
		Integer key = new Integer(jobNumber);
		JobDataHolder jdh = (JobDataHolder) jobs.get(key);
		
		if ( jdh != null ) {
			// Active files are cleared before the entry is removed so the holder is left empty
			// even if something still holds a reference to it.
			jdh.clearActiveFiles();

			// The logged count subtracts one because the entry is removed only after this line.
			if ( LoggingFW.isDebugEnabled( "JobsData" ))	LoggingFW.log(LoggingFW.DEBUG, "JobsData", "[Remve] JobID: "+jobNumber+", activeJobCount: "+( jobs.size() - 1 ));
		}
		else{
			LoggingFW.log(LoggingFW.DEBUG, "ActiveFileHolders", "Unable to locate any active file holders for job number " + jobNumber + ". Could not remove it");
			if ( LoggingFW.isDebugEnabled( "JobsData" ))	LoggingFW.log(LoggingFW.DEBUG, "JobsData", "[Error] JobID: "+jobNumber+", activeJobCount: "+( jobs.size() - 1 ));
		}
		
		// Removal happens in both branches, so calling this for an unknown job is harmless.
		jobs.remove( new Integer( jobNumber ));
	}

	/**
	 * Marks the specified job as cancelled; an unknown job is ignored.
	 * @param jobNumber   The job number to locate the job
	 */
	public final void cancel( int jobNumber ){
		JobDataHolder jdh = (JobDataHolder) jobs.get(new Integer(jobNumber));
		if ( jdh != null ) {
			jdh.setCancelled(true);
		}
	}

	public final Map getJobs(){
		// Returns the live table, not a copy; callers iterating it see concurrent changes.
		return jobs;
	}
	
	/**
	 * For logging purposes, this method logs every active job with the specified header.
	 * @param header
	 */
	public final void logActiveJobs( String header ){
		Enumeration enu = jobs.keys();
		Integer jobNumber;
		JobDataHolder jdh;
		StringBuffer buff = new StringBuffer();
		while( enu.hasMoreElements() ){
			jobNumber = (Integer) enu.nextElement();
			// Hashtable cannot hold null keys or values; these checks only guard against an entry
			// removed between keys() and get().
			if ( jobNumber == null ) continue;
			jdh = (JobDataHolder) jobs.get( jobNumber );
			if ( jdh == null ) continue;
			buff.append( "Job number: " ).append( jobNumber ).append( ", client IP: " ).append( jdh.getClientIp()).append( ", user: " ).append( jdh.getUserEmail()).append( "\r\n" );	
		}
		// Nothing is logged when there are no jobs, so the header never appears alone.
		if ( buff.length() > 0 ) LoggingFW.log( LoggingFW.INFO, this, header + buff.toString());
	}
	
	/**
	 * Returns the client's file separator for the specified job number
	 * @param jobNumber
	 * @return
	 */
	public final String getClientPathSeparator( int jobNumber ) {
		Integer key = new Integer(jobNumber);
		JobDataHolder jdh = (JobDataHolder) jobs.get(key);
		if ( jdh == null ) {
			LoggingFW.log( LoggingFW.ERROR, this, "Could not locate JobNumber " + jobNumber +
					" and therefore, could not get the File Separator on the client." );			
			// Falls back to the server's own separator when the job is unknown.
			return GenericUtils.FILE_SEPARATOR;
		}
		return jdh.getClientFileSeparator();
	}	
	
	/**
	 * Returns the active file of the specified job that matches the thread name, or null if the job or
	 * the file cannot be found or the sync token does not match.
	 */
	public final FileSyncState getActiveFile( int jobNumber, String threadName, long syncToken, boolean isUpload ) {
		Integer key = new Integer(jobNumber);
		JobDataHolder jdh = (JobDataHolder) jobs.get(key);
		if ( jdh == null ) {
			LoggingFW.log( LoggingFW.ERROR, this, "Invalid job number encountered: " + jobNumber +
					", syncToken: " + syncToken + ". Active jobs: " + getActiveJobList());
			return null;
		}
		
		// Touch the time stamp for every file received on this job.
		touchJob( jobNumber );
		
		FileSyncState fsh = jdh.getActiveFile(threadName);
		if ( fsh == null ) {
			LoggingFW.log( LoggingFW.ERROR, this, 
					   "Unable to locate active file. jobNumber: " + jobNumber + 
					  ", thread name: " + threadName +
			          ", syncToken: " + syncToken);
			return null;
		}
		
		// Only hand out the file if its token matches the one supplied by the client.
		if ( fsh.getSize() != syncToken ){
			LoggingFW.log( LoggingFW.ERROR, this, "SyncToken for the current file does not match" );
			return null;
		}
		return fsh;
	}	
	
	private static String resolveHostName( String ip ) {
		if ( ip == null ) return "Unknown";

		try{
			InetAddress add = InetAddress.getByName( ip );

			String name = add.getHostName();
			if ( name != null && !name.equals( ip )) return name + " (" + ip + ")";
		}
		catch( UnknownHostException ex ){
			// do nothing. Basically, we just don't resolve the name
		}
		
		return ip;
	}
	
	
	public final JobDataHolder getJob( int jobNumber ) {
		return (JobDataHolder) jobs.get( new Integer( jobNumber ));
	}
	
	/**
	 * Locates the specified job, verifies if it has expired and if it has, removes the job and return null.
	 *  
	 * @param jobNumber
	 * @return
	 */
	public final JobDataHolder getJobIfNotExpired( int jobNumber ) {
		JobDataHolder h = (JobDataHolder) jobs.get( new Integer( jobNumber ));
		// Unknown job numbers return null without logging; only an existing, expired job is
		// removed.
		if ( h == null || !h.isExpired()) {
			return h;
		}

		LoggingFW.log( LoggingFW.INFO, this, "Forcefully removing job number " + jobNumber + ". Timeout occurred." );
		removeJob( jobNumber );	
		return null;
	}
	
	/**
	 * Finds the job matching the specified user and profile.
	 * @param user
	 * @param backupProfileName
	 * @return
	 */
	public final JobDataHolder findJob(String user, String backupProfileName){
		JobDataHolder holder;
		Enumeration enu = jobs.elements();
		while( enu.hasMoreElements()){
			holder = (JobDataHolder) enu.nextElement();
			// Idle jobs and entries with no user or profile are skipped; both comparisons ignore
			// case. The first match wins if several exist.
			if ( holder.isIdle()) continue;
			if ( holder.getUserEmail() == null ) continue;
			if ( !holder.getUserEmail().equalsIgnoreCase( user )) continue;
			if ( holder.getProfileName() == null ) continue;			
			if ( holder.getProfileName().equalsIgnoreCase( backupProfileName )) return holder;
		}
		return null;
	}

	public final int getPeakJobCount(){
		return peakJobCount;
	}
	
	/**
	 * Returns the number of versions to keep that was passed when the specified job was started,
	 * or 0 if the job cannot be found.
	 * 
	 * @param jobNumber
	 * @return
	 */
	public final int getVersionsToKeep(int jobNumber) {
		JobDataHolder jdh = (JobDataHolder) jobs.get( new Integer( jobNumber ));
		if ( jdh == null ) {
			LoggingFW.log( LoggingFW.ERROR, this, "Could not locate JobNumber " + jobNumber +
					" and therefore, could not get number of versions to keep. Assuming 0." );			
			return 0;	
		}
		return jdh.getVersionsToKeep();
	}	

	
	/**
	 * Returns the time zone offset that startJob stored, or 0 for an unknown job.
	 */
	public final int getTimeZoneOffset(int jobNumber) {
		JobDataHolder jdh = (JobDataHolder) jobs.get( new Integer( jobNumber ));
		if ( jdh == null ) {
			LoggingFW.log( LoggingFW.ERROR, this, "Could not locate JobNumber " + jobNumber +
					" and therefore, could not get the time zone offset." );			
			return 0;
		}
		return jdh.getTimeZoneOffset();
	}
	
	/**
	 * Returns the number of jobs started so far.
	 * @return
	 */
	public final int getCurrentInstanceNumber(){
		// Returns the count of startJob calls, not the value set by setCurrentInstanceNumber.
		return startedCount;
	}
	

	/**
	 * Runs the job hook script, if one is configured.
	 * 
	 * @param holder		Job Holder for this job
	 * @param isStarted		Indicates whether this hook being called for starting a job or ending it.
	 * @param fileCount		Indicates number of files completed on this job
	 * @param bytes			bytes transferred for this job
	 * @param jobNumber		Job number of this job
	 */
	private void runJobHook( JobDataHolder holder, boolean isStarted, long fileCount, long bytes, int jobNumber ) {

		String script = AppConfig.getInstance().getStringValue( "jobHookScript", "" );
		// An empty or blank script setting disables hooks entirely.
		if ( script.trim().length() == 0 ) return;
		
		if ( holder == null ) {
			LoggingFW.log( LoggingFW.ERROR, this, "Unable to call job hook. Job holder is null." );
			return;
		}

		// Spaces in the profile name become underscores so the value cannot split a hook argument.
		String profileName = GenericUtils.replaceAll2( holder.getProfileName(), " ", "_" );
		
		// Split the configured command into arguments first, so that substituted values stay within their argument.
		TokenList tl = new TokenList( script, " " );
		String[] args = tl.toArray();
		for ( int i = 0; i < args.length; i++ ) {
			args[i] = applyHookValues( args[i], holder, profileName, isStarted, fileCount, bytes, jobNumber );
		}
		// This substituted copy of the full command is used only for logging.
		script = applyHookValues( script, holder, profileName, isStarted, fileCount, bytes, jobNumber );
		
		LoggingFW.log( LoggingFW.DEBUG, "ActiveFileHolders", "About to spawn: " + script );

		ProcessRunner pc = new ProcessRunner();		
		// The first token must be an existing file path; otherwise the hook is not run.
		File file = new File( args[0] );

		if ( file.exists()){
			// Started detached, so the job does not wait for the hook to finish.
			if ( pc.startDetached( args, null)){
				LoggingFW.log( LoggingFW.DEBUG, this, "Executed hook successfully - " + script );
			}
			else{
				LoggingFW.log( LoggingFW.ERROR, this, "Error executing hook - " + script );
			}
		}else{
			LoggingFW.log( LoggingFW.WARN, this, "Could not execute " + file.getAbsolutePath() + ". File not found." );
		}
	}
	
	private static String applyHookValues( String text, JobDataHolder holder, String profileName, boolean isStarted, long fileCount, long bytes, int jobNumber ) {
		// $EVENT is "true" on job start and "false" on job end.
		text = GenericUtils.replaceAll2( text, "$EVENT", String.valueOf( isStarted ));
		text = GenericUtils.replaceAll2( text, "$CLIENT_IP", String.valueOf( holder.getClientIp()));
		text = GenericUtils.replaceAll2( text, "$CLIENT_BUILD_NO", String.valueOf( holder.getClientBuild()) );
		text = GenericUtils.replaceAll2( text, "$PROFILE", profileName );
		text = GenericUtils.replaceAll2( text, "$USER", String.valueOf( holder.getUserEmail()));
		text = GenericUtils.replaceAll2( text, "$FILE_COUNT", String.valueOf( fileCount ));
		text = GenericUtils.replaceAll2( text, "$BYTE_COUNT", String.valueOf( bytes ));
		text = GenericUtils.replaceAll2( text, "$JOB_ID", String.valueOf( jobNumber ));
		return text;
	}
	
	/**
	 * This method removes all holders matching the specified job number
	 * @param jobNumber		Job number to remove
	 * @param bytes			Bytes transferred
	 * @param userId		Backup user login
	 * @param profileName	Backup profile name
	 */
	public final void endJob( int jobNumber, long bytes, String userId, String profileName ) {
		
		ServerSideFolderCache ssfc = ServerSideFolderCache.getInstance();
		// Writers are closed before the holder is removed, even when the job is unknown.
		ssfc.closeWriters(jobNumber);

		JobDataHolder holder = (JobDataHolder) jobs.get( new Integer( jobNumber ));

		if ( LoggingFW.isDebugEnabled( "JobsData" ))	LoggingFW.log(LoggingFW.DEBUG, "JobsData", "[End  ] JobID: "+jobNumber+", login: "+userId+", ProfileName: "+profileName+", activeJobCount: "+( jobs.size()));
		
		if ( holder != null ) {
			// Captured before removeJob, which clears the holder's active files.
			int totalFiles = holder.getTotalFiles();
			
			/* If hook software is installed, run it. */
			runJobHook(holder, false, totalFiles, bytes, jobNumber);

			removeJob( jobNumber );
			
			// Append the job summary to the access log in the user's repository.
			UserManager um = UserManagerFactory.getInstance().createUserManager();
			DefaultUserHolder user = um.fetchUserHolder( userId, null );

			// The ended holder is handed to the upcoming-backup registry, reversing the
			// removeRecord call made in startJob.
			UpcomingBackupRegistry.getInstance().addUpcomingRecord( holder );
			
			// The access log is written only when the login resolves to a user.
			if ( user != null ) {
				AccessLogHolderBean log = new AccessLogHolderBean();
				log.setCurrentInstanceNumber( currentInstanceNumber );
				log.setEndTime( System.currentTimeMillis());
				log.setJobNumber( jobNumber );
				log.setProfileName( profileName );
				log.setStartTime( holder.getStartTime());
				log.setTotalBytesTransferred( bytes );
				log.setTotalFiles( totalFiles );
				log.setClientVersion("" + holder.getClientBuild());
				log.setClientIP( resolveHostName( holder.getClientIp()));
				// Error total is read from the unchanged-files field of the holder.
				log.setTotalErrors( holder.getUnchangedFiles());
				log.setCsvFileName( holder.getClientHost());
				log.setNextRunAt( holder.getLastCheckTime()); 
				
				writeAccessLog( user, log.printLog() );
			}
		}
		else{
			 LoggingFW.log( LoggingFW.WARN, this, "A job number (" + jobNumber + ") ended without starting." );
		}
	}
	
	/**
	 * Starts the job and creates the job holder with information passed to this method.
	 */
	public final JobDataHolder startJob( 
			int jobNumber, 
			int totalTopLevelFolders, 
			String clientFileSeparator, 
			String timeZoneId, 
			int timeZoneOffset, 
			String userIP, 
			String loginId, 
			String profileName, 
			String clientHostName, 
			int encryptionKeyHash,
			int versionsToKeep,
			long diskUsage, 
			long diskQuota, 
			boolean forceBackup, int buildNo, int requiredBandwidthInKBPS, int transferMode, String backupOptions ) {

		/* Get rid of stale entries before registering the new job. */
		removeStaleJobs();

		JobDataHolder jdh = new JobDataHolder();
		jdh.setLastCheckTime(System.currentTimeMillis());
		jdh.setClientFileSeparator( clientFileSeparator );
		jdh.setTimeZoneOffset( timeZoneOffset );
		jdh.setClientIp( userIP );
		jdh.setTotalTopLevelFolders( totalTopLevelFolders );		
		jdh.setUserEmail(loginId);
		jdh.setLastActivityTime(System.currentTimeMillis());
		
		jdh.setEncryptionKeyHash(encryptionKeyHash);
		jdh.setVersionsToKeep(versionsToKeep);
		
		jdh.setDiskUsage( diskUsage );
		jdh.setDiskQuota( diskQuota );
		jdh.setForceBackup( forceBackup );
		
		jdh.setLastStatus( "Job started at: " + GenericUtils.getCurrentDateTimeString());
		jdh.setClientBuild( buildNo );
		
		jdh.setProfileName( profileName );

		jdh.setRequiredBandwidthInKBPS( requiredBandwidthInKBPS );
		jdh.setTransferMode( transferMode );
		
		jdh.setBackupOptions( backupOptions);
		
		jdh.setClientHostName( clientHostName);
		
		// The expiry time is what getJobIfNotExpired checks later.
		jdh.setExpiryTime( JobTerminationManager.getTerminationTime( UserManagerFactory.getInstance().createUserManager().fetchUserHolder( loginId, null ), profileName ));
		
		// The start hook runs before the job is registered, so the hook sees a job that getJobs
		// does not list yet.
		runJobHook(jdh, true, 0, 0, jobNumber);		
		
		UpcomingBackupRegistry.getInstance().removeRecord( clientHostName, loginId, profileName );
		
		// A repeated job number replaces the earlier holder without ending it.
		jobs.put(new Integer( jobNumber ), jdh );
		startedCount++;
		
		if ( LoggingFW.isDebugEnabled( "JobsData" ))	LoggingFW.log(LoggingFW.DEBUG, "JobsData", "[Start] JobID: "+jobNumber+", clientIP: "+userIP+", login: "+loginId+", profileName: "+profileName+", buildNumberOnClient: "+buildNo+", BackupType: "+transferMode+", Options: " + backupOptions + ", activeJobCount: "+( jobs.size() ));
		
		// The peak is tracked only here, because starting is the only way the count grows.
		if ( jobs.size() > peakJobCount ) peakJobCount = jobs.size();
		return jdh;
	}

	
	public final String getActiveJobList(){
		Enumeration enu = jobs.keys();
		StringBuffer sb = new StringBuffer();
		while( enu.hasMoreElements() ){
			if ( sb.length() == 0 ){
				sb.append( enu.nextElement() );
			}
			else{
				sb.append( ", " ).append( enu.nextElement() );
			}
		}
		
		if ( sb.length() == 0 ) return "No active jobs found";
		return sb.toString();
	}
	
	/**
	 * This method releases an active file from the list of active FH. After removal, another FH can start using the thread name.
	 * 
	 * @param jobNumber
	 * @param threadName
	 * @param fileSuccess
	 */
	public final void releaseActiveFile(int jobNumber, String threadName, int fileSuccess) {
		
		// When configured, active files are kept until the job completes.
		if ( AppConfig.getInstance().getBooleanValue( "RetainActiveFilesUntilJobCompletion" )){
			return;
		}
		LoggingFW.log( LoggingFW.DEBUG, this, "Removing holder for " + threadName );
		
		
		
		JobDataHolder jdh = (JobDataHolder) jobs.get( new Integer( jobNumber ));
		if ( jdh == null )	return;
		jdh.removeActiveFile(threadName, fileSuccess);		
	}

	
	/**
	 * This method iterates over the jobs and removes jobs that appear in active state but have not registered any activity for the past 
	 * few hours (see STALE_HOURS). 
	 * 
	 * @return A report describing the removed jobs
	 */
	public final String removeStaleJobs() {
		final String newLine = "\r\n";
		StringBuffer buff = new StringBuffer( 1024 );
		
		Enumeration enu = jobs.keys();
		Object key;
		JobDataHolder jdh;		
		List orphanedKeys = new ArrayList();

		while( enu.hasMoreElements()){
			key = enu.nextElement();
			jdh = (JobDataHolder) jobs.get( key );
			if ( jdh == null ) continue;
			// Only jobs idle for at least STALE_HOURS are collected.
			if ( !jdh.isIdleForHours( STALE_HOURS ) ) continue;
			orphanedKeys.add( key );
		}

		// Removal happens in a second pass to avoid changing the table while its keys are being
		// enumerated.
		for( int i=0; i<orphanedKeys.size(); i++ ){
			jdh = (JobDataHolder) jobs.get( orphanedKeys.get( i ));
			if ( jdh == null ) continue;
			buff.append( "Removing job number: " ).append( orphanedKeys.get( i )).append( newLine );
			buff.append( "--------------------" ).append( newLine );
			buff.append( jdh.toString() ).append( newLine );
			LoggingFW.log( LoggingFW.INFO, this, "Removing stale job: " + jdh.toString() );
			removeJob(((Integer) orphanedKeys.get( i )).intValue());			
		}
		
		if ( buff.length() == 0 ){
			buff.append( "No stale jobs found." ).append( newLine );
		}
		return buff.toString();
	}
	
	/**
	 * Sets the current instance number. This value is written to the access log records.
	 * @param instanceNumber
	 */
	public final void setCurrentInstanceNumber( int instanceNumber ){
		this.currentInstanceNumber = instanceNumber;
	}
	
	/**
	 * Adds the specified byte count to the job holder matching the job number.
	 * 
	 * @param jobNumber
	 * @param byteCount
	 */
	public final void addJobBytes( int jobNumber, long byteCount ){
		JobDataHolder jdh = (JobDataHolder) jobs.get( new Integer( jobNumber ));
		if ( jdh != null ){
			jdh.addBytesTransferred( byteCount );	
		}
	}
	
	/**
	 * Updates the job's last activity time with the current system time.
	 * @param jobId
	 */
	public final void touchJob( int jobId ){
		JobDataHolder jdh = (JobDataHolder) jobs.get( new Integer( jobId ));
		if ( jdh != null ){
			jdh.setLastActivityTime(System.currentTimeMillis());	
		}
	}
	
	/**
	 * Write a bean log to a file.
	 * 
	 */
	private synchronized void writeAccessLog(DefaultUserHolder current, String data) {
		File repositoryPath = current.getFullRepositoryPath();
		File logFile = new File( repositoryPath, "access.log");

		FileWriter fw;
		try {
			// Opened in append mode, so each ended job adds one record to the user's access.log.
			fw = new FileWriter(logFile, true);
			PrintWriter pw = new PrintWriter(fw);
			pw.println(data);
			pw.close();
			fw.close();
		} catch (IOException ex) {
			LoggingFW.log( LoggingFW.ERROR, this, "Unable to write log to " + logFile.getAbsolutePath() + " - " + ex.getMessage());
		}
		
		String line = current.getLogin() + "|" + data;
		// The report line is added even if writing the file failed.
		BackupReporter.getInstance().appendReportLine( line );
	}
}
