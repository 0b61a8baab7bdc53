package com.velronia.syncrify.client;

import com.velronia.cache.BuildInfo;
import core.LogSource;
import com.velronia.common.errors.ArchiveException;
import com.velronia.logging.ActivityLog;
import com.velronia.archive.GlobalUtils;
import com.velronia.archive.TempFileManager;
import com.velronia.archive.TokenList;
import com.velronia.syncrify.protocol.InitialJobRequest;
import com.velronia.syncrify.protocol.ProtocolMessage;
import com.velronia.syncrify.protocol.StatusResponse;
import com.velronia.syncrify.protocol.SyncTokenMessage;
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
import java.util.HashMap;
import java.util.Map;

public final class BackupClient implements LogSource, ClientCallbacks {

	private static long maxFilePartSize = Long.parseLong(System.getProperty("max.file.part", "1099511627776")); // 1TB 

	private TransferListener 	progressReporter;
	private ClientStatus		stats = new ClientStatus();
	
	// Build number reported by the server
	private int clientVersion = 433;

	private ClientProfile		profile = null;

	private int 	phase = 1;
	protected boolean 	paused 	= false;
	
	private boolean cancelled = false;
	private boolean running  =true;
	private boolean paused2		 = false;
	private boolean failed 		 = false;
	private boolean useLocalCache= false;

	private long	totalBytes 	= 0L;
	private String	errorMessage;
	private int		retryCount	= 0;
	private String 	extraTags	= "";
	
	private boolean aborted = false;

	private boolean	active		= false;
	private int 	errorCount	= 0;

	private long batchStartTime = 0L;
	private int lastResponseCode = -1;

	protected final boolean sendEmail(final String str, final String uid, final String pwd, final String rc, final String subject, final String body,final String attach, final String attachFilename){
		Map<String,String> map = new HashMap<String, String>(5);
		map.put("uid", uid);
		map.put("pwd", pwd);
		map.put("subject", subject);
		if(attach != null && attach.length()>0){
			map.put("at", attach);
			map.put("atfn", attachFilename);
		}
		if(body.length() > 8 * 1024 * 1024){
			map.put("body", body.substring(0, 8 * 1024 * 1024) + "\r\n"+Messages.getInstance().getString("LM_DATA_TRUNCATED"));
		}else{
			map.put("body", body);
		}
		if(rc != null && rc.length()> 0){
			map.put("rc", rc);
		}

		String response;
		try {
			response = new SyncrifyHttpClient().post(str, map);
		} catch (IOException e) {
			response = "Unable to contact server to send email. " + e.getMessage();
		}
		if(response == null){
			ActivityLog.LOG.log(40000, this, "Unable to send email. Server returned null");
		}else if(response.trim().equalsIgnoreCase("ok")){
			ActivityLog.LOG.log(20000, this, "Backup log sent to server.");
			return true;
		}else{
			ActivityLog.LOG.log(40000, this, response);
		}
		return false;
	}

	public final void setVerbose(boolean active){
		this.active = active;
	}

	private void sleepBeforeRetry(){
		final int n = ClientProfile2.getInstance().getSleepTimeBeforeRetrying();
		if(n <= 0){
			return;
		}
		ActivityLog.LOG.log(20000, this, "Sleeping for " +n + " ms. SleepTimeBeforeRetrying is set to "+n);
		GlobalUtils.sleepQuietly(n);
	}

	/**
	 * Runs a backup for the given profile.
	 */
	public final boolean runBackup(ClientProfile profile, File exclusionFile,File inclusionFile, boolean force) {

		long startTime = System.currentTimeMillis();
		this.profile = profile;
		failed = false;

		progressReporter.setServerIndex(-1);
		SyncOptions opt = fetchServerInfo(profile.getServerUrl(progressReporter.getServerIndex()));
		paused2  	= opt != null? opt.isSendOnly(): false;

		// Direction 2 is server to client, 0 is client to server
		if(( ClientProfile2.getInstance().isClientToServerOnly() || paused2) && (profile.getDirection() == 2)){
			ActivityLog.LOG.log(30000, this, "Forcefully changing direction from ServerToClient to ClientToServer.");
			profile.setDirection(0);
		}


		// Version of Syncrify server must be >= 710 if we need to honor the 'delete files after backup' request.
		if(opt != null && opt.getServerBuild() < 710 && profile.isDeleteAfterBackup()){
			profile.setDeleteAfterBackup(false);
			ActivityLog.LOG.log(20000, this, "Delete file after backup is on but the server build number is less than 710. Disabling this feature.");
		}

		if(profile.isDeleteAfterBackup()){
			if(!profile.isDeleteAfterBackupAllowed()){
				ActivityLog.LOG.log(30000, this, "deleteFilesAfterBackup is enabled but EnableDeleteAfterBackup.txt is not found. Will disable it.");
				profile.setDeleteAfterBackup(false);
			}else{
				if(profile.isDeleteFromServer()){
					ActivityLog.LOG.log(20000, this, "Forcefully disabling DeleteFromServer since delete from client is enabled.");
					profile.setDeleteFromServer(false);
				}
				if(profile.isUseVss()){
					ActivityLog.LOG.log(20000, this, "Cannot use VSS when delete from client is enabled");
					profile.setUseVss(false);
				}
			}
		}

		// Never true, so this check is effectively disabled. Direction 1 is two-way sync.
		if(System.currentTimeMillis() == -1L
				&&  1==profile.getDirection() &&  profile.isDeleteFromServer()){
			profile.setDeleteFromServer(false);
			ActivityLog.LOG.log(30000, this, "Both 'Two-way sync' as well as 'Delete files from server' are checked. They cannot be checked at the same time. Files won't be deleted from the server.");
		}

		int jobNumber = 0;

		// Session log for this run
		File sessionLogFile = null;
		DataOutputStream sessionLog = null;
		try {
			sessionLogFile = TempFileManager.getInstance().newTempFile("sLog");
			sessionLog = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(sessionLogFile)));
		} catch (IOException e) {
			ActivityLog.LOG.log(40000, this, e.getMessage(),e);
		}
		final String forProfile = " Could not run backup for "+profile.getProfileName();

		if(!checkServerVersion(profile.getServerUrl(progressReporter.getServerIndex()))){
			failed = true;
			new ScheduleFeatureCheck().reportError(200, "Unable to connect to server: " + profile.getServerUrl(progressReporter.getServerIndex()) +"."+forProfile);
		}

		ServerRequestClient sr = new ServerRequestClient();
		if(!failed && !sendProfile(sr.buildOperationUrl(profile.getServerUrl(progressReporter.getServerIndex()), "click"))){
			failed = true;
			new ScheduleFeatureCheck().reportError(201, "Server ran out of licenses." +forProfile);
		}


		if(!failed && profile.isTwoWaySync()){
			addServerProfileEntries(profile);
		}

		try {
			if(!failed){
				// 0: failed, 1: sent, 2: authentication failed, 3: rejected by the server
				int pushResult;
				if(profile.getDirection() == 2){
					// Server to client: the profile is not uploaded
					pushResult = 1;
				}else{
					String uploadUrl = ServerRequestClient.buildOperationUrl(profile.getServerUrl(progressReporter.getServerIndex()), "uppr");
					String profileData = profile.getProfileData();
					if(profile.isHideEncryptionKey()){
						// Upload a copy of the profile in which the encryption password is replaced
						String encryptionPassword = profile.getEncryptionPassword();
						profile.setEncryptionPassword("Hidden " + encryptionPassword.hashCode());
						File profileFile = TempFileManager.getInstance().newTempFile("prof");
						profile.save(profileFile.getAbsolutePath());
						profileData = GlobalUtils.readFile(profileFile);
						profile.setEncryptionPassword(encryptionPassword);
						profileFile.delete();
					}
					Map<String,String> map = new HashMap<String, String>(5);
					map.put("uid", profile.getUserId());
					map.put("pwd", profile.getPassword());
					map.put("fileName", profile.getFileName());
					map.put("data", profileData);
					String response = new SyncrifyHttpClient().post(uploadUrl, map);
					if(response == null){
						ActivityLog.LOG.log(40000, this, "Unable send profile to server. Server returned null");
						pushResult = 0;
					}else if(response.trim().equalsIgnoreCase("ok")){
						pushResult = 1;
					}else if(response.trim().equals("-")){
						errorMessage = "Authentication failed. Ensure email and password are correctly specified.";
						phase = 0;
						ActivityLog.LOG.log(40000, this, errorMessage);
						errorMessage = Messages.getInstance().getString("ERROR_AUTH_FAILED");
						reportProgress();
						pushResult = 2;
					}else{
						ActivityLog.LOG.log(40000, this, "Unable to send profile to server. " + response);
						pushResult = 3;
					}
				}
				if(pushResult == 2){
					failed = true;
					new ScheduleFeatureCheck().reportError(202, "Authentication failed" +forProfile);
				}
			}
		} catch (IOException e) {
			ActivityLog.LOG.log(40000, this, "Unable to send profile data to the server. "+e.getMessage());
		}

		AppContext.getInstance().setBackupRunning(true);

		if(!failed){
			useLocalCache = profile.isUseLocalCache();
			// Now send backup request to the server
			jobNumber = sendBackupRequest(
					profile.getServerUrl(progressReporter.getServerIndex()),
					profile.getUserId(),
					profile.getPassword(),
					profile.getFolders().size(),
					profile.getEncryptionPassword(),
					profile.getProfileName(),
					profile.getNumberOfVersions(),
					profile.getTimeZoneOffset(),
					profile.getArchiveMode(),
					sessionLog, 
					2 == profile.getDirection(),
					profile.getDirection(),
					profile.isDeleteFromServer());


			if((profile.getEncryptionPassword().length() > 0 && System.getProperty("disable.FolderCache.WhenEncryptionIsUsed", "false").equals("true")) || profile.isTwoWaySync()){
				if(useLocalCache){
					useLocalCache = false;
					ActivityLog.LOG.log(20000, this, "Although job is configured to use local cache, it will be disabled. Two-way sync is enabled.");
				}
			}

		}


		if(!failed && clientVersion < 545 && 2 == profile.getDirection()){
			ActivityLog.LOG.log(40000, this, "The build number of the server must be at least 545 in order to use Server to Client in the direction field.");
			errorMessage = Messages.getInstance().getString("ERROR_UNEXPECTED_RESP_FROM_SERVER");
			phase = 0;
			reportProgress();
			failed = true;
			new ScheduleFeatureCheck().reportError(203, "Cannot run Server-to-client direction with an older server." +forProfile);
		}

		// Let the progress viewer know that the sessionLog file is available for viewing
		progressReporter.setSessionLogFile(sessionLogFile);

		boolean success;
		if(!failed){
			AppContext.getInstance().setServerBuild(clientVersion);

			ActivityLog.LOG.log(20000, this, "Backup started for profile: "+profile.getProfileName()+". Job number: "+jobNumber);
			new ScheduleFeatureCheck().reportStarted(100, "Backup started for profile: "+profile.getProfileName()+". Job number: "+jobNumber);

			notifyJobMonitor(jobNumber, profile, true, 1);
			success = backupJob(
					jobNumber, 
					profile, 
					sessionLog, 
					exclusionFile, 
					inclusionFile,
					sessionLogFile,
					force);
			ActivityLog.LOG.log(20000, this, "Backup completed for profile: "+profile.getProfileName()+". Job number: "+jobNumber + (success? ". It was successful." : ". It failed"));

			if(AppContext.getInstance().isJobMonitorActive()){
				notifyJobMonitor(jobNumber, profile, false, 1);
				AppContext.getInstance().updateJobMonitor(false, jobNumber, profile.getProfileName());
			}
		}else{
			success = false;
			try {
				sessionLog.close();
			} catch (IOException e) {}
		}

		AppContext.getInstance().setBackupRunning(false);

		progressReporter.setServerIndex(-1);
		progressReporter.setProgress(100);

		long endTime = System.currentTimeMillis();

		String message = Messages.getInstance().getFormatted("STS_BACKUP_DONE", GlobalUtils.formatDuration(endTime - startTime));
		progressReporter.setStatus(message);
		int ret = retryCount;
		// Report 2 instead of 1 when the server time stamp is within the last 30 days
		if(ret == 1 && totalBytes > System.currentTimeMillis() - 30l * 24 * 3600l * 1000){
			ret = 2;
		}
		try {
			final String profileName 	= profile.getProfileName();
			
			ClientProfile tmp= new ClientProfile(profileName); 
			if(tmp.isRunPending()){				
				tmp.setLastRunTime(System.currentTimeMillis());
				tmp.setRunPending(false);
			}

			progressReporter.backupFinished(success, endTime - startTime, ret, profile.getStatusFlags());
		} catch (Throwable t) {
			ActivityLog.LOG.log(40000, this, t.getMessage(),t);
		}

		return success;
	}


	/**
	 * 
	 * @param url0
	 * @param email
	 * @param fldrCount	Does not include sub-folder count 
	 * @param sessionLog
	 * @return			-1 if there was an error. This can include
	 * 					    exceptions like ConnectException, etc.
	 */

	private int sendBackupRequest(final String url0, final String email, final String pwd, final int fldrCount,final String passwd, final String profile, final int retry, final int zone, final int abc, DataOutputStream sessionLog, boolean waitIfBusy, boolean serverToClient, int dir, boolean deleteFromServer){
		int rs = -1;

		final String u0 = buildBatchUrl(url0);

		try {
			URLConnection con 		= openConnection(u0, 3600 * 1000);
			OutputStream out = con.getOutputStream();

			InitialJobRequest mess 	= new InitialJobRequest();
			if(ActivityLog.LOG.isEnabled("SyncrifyClientBase")){
				ActivityLog.LOG.log(10000, "SyncrifyClientBase", "Timezone on client: " + zone );
			}
			mess.setTimeZone(zone);
			mess.setUserId(email);
			mess.setPassword(pwd);
			if(passwd != null && passwd.length() > 0){
				mess.addOption(0);
				mess.setEncryptionHash(passwd.hashCode());
			}else{
				mess.setEncryptionHash(0);
			}
			if(abc == 2){
				mess.addOption(1);
			}else if(abc == 3){
				mess.addOption(2);
			}

			if(serverToClient){
				mess.addOption(3);
			}
			if(dir == 0){
				mess.addOption(4);
			}
			if(dir == 1){
				mess.addOption(5);
			}
			if(deleteFromServer){
				mess.addOption(6);
			}

			ActivityLog.LOG.log(10000, "SyncrifyClientBase", "Header option: " + mess.getOptions() );

			mess.setProfileName(profile);
			mess.setFolderCount(fldrCount);
			mess.setVersionCount(retry);

			mess.setClientBuild(BuildInfo.getInstance().getBuildNumber());

			mess.writeTo(out);

			InputStream in = con.getInputStream();

			ProtocolMessage pm = ProtocolMessage.read(in);
			out.close();in.close();

			// Type 1: error reported by the server
			if(pm.getType() == 1) {
				SyncTokenMessage tokenMessage = (SyncTokenMessage) pm;
				errorMessage = tokenMessage.getToken();
				if(tokenMessage.getTokenType() == 3){
					failed = true;
				}
				phase = 0;
				reportProgress();
				logMessage(3, errorMessage);
				return -1;
			}

			// Type 16: server busy
			if(pm.getType() == 16){
				if(waitIfBusy){
					// Wait for up to 200 minutes.
					for(int n = 0; n <200; n++){
						// Show the message received from the server in the status area
						progressReporter.setStatus(((StatusResponse)pm).getStatusText());

						try {
							ActivityLog.LOG.log(20000, this, "Server is busy. Waiting for the server to free up.");
							Thread.sleep(60 * 1000L);
						} catch (InterruptedException e) {
							// Do nothing
						}
						rs = sendBackupRequest(url0, email, pwd, fldrCount, passwd, profile, retry, zone, abc, sessionLog, false, serverToClient, dir, deleteFromServer);
						if(rs != -10125){
							return rs;
						}
						if(progressReporter.isStopRequested()){
							errorMessage = Messages.getInstance().getString("LM_BACKUP_ABORTED");
							break;
						}
					}
					failed = true;
					phase = 0;
					reportProgress();
					logMessage(3, "Server is busy running the same profile from another client.");
					return -1;
				}else{
					return -10125;
				}
			}

			// Type 5: text response with the batch settings
			if(pm.getType() == 5){
				TextMessage textMessage = (TextMessage)pm;
				TokenList tz = new TokenList(textMessage.getText(), "|");
				if(tz.size() < 4){
					errorMessage = Messages.getInstance().getString("ERROR_VERSION_MISMATCH");
					failed = true;
					phase = 0;
					reportProgress();
					logMessage(3, errorMessage);
					return -1;
				}
				try{
					retryCount = Integer.parseInt(tz.getValue(2));
					totalBytes = Long.parseLong(tz.getValue(1));

					if(retryCount == 0){
						Messages messages = Messages.getInstance();
						errorMessage = messages.getString(Messages.getErrorKey(2));
						failed = true;
						phase = 0;
						reportProgress();
						logMessage(3, errorMessage);
						return -1;
					}
					if(retry > 0 && Integer.parseInt(tz.getOrDefault(3, "0")) == 0 && sessionLog != null){
						BackupLogEntry blog = new BackupLogEntry(Messages.getInstance().getString("ERROR_VERSIONING_NOT_ENABLED"), 7, 0L);
						blog.writeTo(sessionLog, stats);
					}

					if(tz.size() >= 5)
						this.clientVersion = Integer.parseInt(tz.getOrDefault(4, "433"));
					if(tz.size() >= 6){
						aborted = tz.getOrDefault(5, "0").equals("1");
					}
					if(tz.size() >= 7 && tz.getOrDefault(6, "0").equals("1")){
						this.useLocalCache = true;
					}
					if(tz.size() >= 8){
						extraTags = tz.getOrDefault(7, "0");
						extraTags = GlobalUtils.replaceAllRecursive(extraTags, "```", "|", true).trim();
					}
					if(tz.size() >= 9){
						try{
							lastResponseCode  = Integer.parseInt(tz.getOrDefault(8, "-1"));
						}catch(NumberFormatException ex){
							ActivityLog.LOG.log(40000, this, "Invalid value specified for maxRuntimeForJob. " + tz.getValue(8) +". Error: "+ex.getMessage());
							lastResponseCode = -1;
						}
					}

					batchStartTime = System.currentTimeMillis();
				}
				catch(Throwable t){
					ActivityLog.LOG.log(40000, this, "Unexpected data returned from the server when starting a batch. " + textMessage.getText());
				}
			}

			return pm.getResponseCode();
		}catch(ConnectException ce){
			phase 		= 0;
			errorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_FIREWALL", url0);
			reportProgress();
			logMessage(3, errorMessage);
			return -1;
		}catch(MalformedURLException e){
			errorMessage = "Unable to connect to the server. " + e.getMessage();

			phase 		= 0;
			ActivityLog.LOG.log(40000, this, errorMessage, e);
			errorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", url0);
			reportProgress();
			return -1;
		}catch(IOException e){
			errorMessage = "Unable to connect to the server. " + e.getMessage();

			phase 		= 0;
			ActivityLog.LOG.log(40000, this, errorMessage, e);
			errorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", url0);
			reportProgress();
			return -1;
		}catch(ArchiveException ex){
			errorMessage = "Unable to connect to the server. " + ex.getMessage();

			phase 		= 0;
			ActivityLog.LOG.log(40000, this, errorMessage, ex);
			errorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", url0);
			reportProgress();
			return -1;
		}

	}

	protected final int sendBackupRequest(final String url0, final String email, final String pwd, final int fldrCount,final String passwd, final String profile, final int retry, final int zone, final int abc, DataOutputStream sessionLog, boolean serverToClient, int dir, boolean deleteFromServer){
		return sendBackupRequest(url0, email, pwd, fldrCount, passwd, profile, retry, zone, abc, sessionLog, true, serverToClient, dir, deleteFromServer);
	}
 
}
