package com.velronia.syncrify.dr;

import com.velronia.commons.b.MessageReceiver;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.ObjectQueue;
import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.TokenList;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.syncrify.bean.UserBean;
import com.velronia.syncrify.cache.BackupReporter;
import com.velronia.syncrify.cache.DeleteManager;
import com.velronia.syncrify.cache.LicenseChecker;
import com.velronia.syncrify.cache.RepositoryExceptions;
import com.velronia.syncrify.cache.ServerFileExceptions;
import com.velronia.syncrify.common.VersionProbe;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.DefaultUserManager;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TimeZone;

/**
 * This class is the main brain of the DR process.
 */
public final class DrBackupManager implements MessageReceiver {

	/**
	 * Lazily created without synchronization; two threads calling getInstance at once can each
	 * build an instance.
	 */
	private static DrBackupManager instance = null;

	private Hashtable activeFolders = new Hashtable(); // Which folders are being synchronized - [String] => [DrJob]
	/**
	 * The key is the server name, or null for a full backup to every slave. It is synchronized
	 * because full-backup threads add and remove entries.
	 */
	Map backupStartTimes = Collections.synchronizedMap(new HashMap()); // When were these started - [serverName] => [Long], null server name means every slave
	ObjectQueue pendingJobs = new ObjectQueue(); // Waiting to be backed up - [DrJob]
	/**
	 * Only ever incremented; nothing shown decrements or reads it.
	 */
	private int activeJobCount = 0; // Number of folder jobs started
	private long lastStatusCheck = 0; // When was the DR type last checked

	public static DrBackupManager getInstance() {
		if(instance == null) {
			instance = new DrBackupManager();
		}

		return instance;
	}

	private DrBackupManager() {
	}

	/**
	 * Each file kind is a distinct power of two and is passed to the runner as the upload type.
	 */
	final public static int UPLOAD_SERVER_CUSTOM_FILE 	= 4;
	final public static int UPLOAD_USER_CONFIGURATION 	= 8;
	final public static int UPLOAD_REPOSITORY 		 	= 16;
	final public static int UPLOAD_USERS_MAP_FILE		= 32;
	final public static int UPLOAD_SHARED_FILE		= 64;

	/**
	 * Upload the config file to a DR slave. 
	 * @param serverName
	 * @param fileType
	 */
	private void backupConfigFile(String serverName, int fileType) {
		File f = null;
		if(fileType == UPLOAD_USER_CONFIGURATION) {
			f = new File(DefaultUserManager.getInstance().getUserConfigFileName());
		} else if(fileType == UPLOAD_SERVER_CUSTOM_FILE) {
			f = new File(StaticConfig.getInstance().getConfigFolder(), "AppConfig.xml");
		} else if(fileType == UPLOAD_USERS_MAP_FILE) {
			f = new File(StaticConfig.getInstance().getConfigFolder(), "umap.dat");
		} else if(fileType == UPLOAD_SHARED_FILE) {
			f = RepositoryExceptions.getInstance().getFile();
		} else {
			return;
		}

		// Upload. No matter what, just upload
		DrRunner runner = createFileSender();
		runner.uploadFile(f, serverName, fileType);
	}

	/**
	 * Upload custom clients' files to a DR slave.
	 */
	public final void backupCustomClients() {
		
		if(!isPrimaryServer()) {
			LoggingFW.log(LoggingFW.DEBUG, "DRJobs", "DR backup aborted. This machine is not a DR primary server."); 
			return;
		}
		
		// Get a list of all slave items
		List slaves = getSlaveServers();
		if(slaves == null) {
			return;
		}

		// Backup to each of the slave
		for(int i=0; i<slaves.size(); i++) {
			backupFolder("customClient", (String)slaves.get(i), false);
		}
	}

	/**
	 * Define a folder that we want to backup to a DR slave
	 * @param folderName What is the name of the folder that we want to backup.
	 */
	final void backupFolder(String folderName, String serverName, boolean addToPending) {
		
		// Check to see whether or not this folder is already on the list of folders
		// being backed up right now. If it is, then queue it, do not push it on to
		// the processing queue

		// Take a snapshot of current jobs
		ArrayList longList = new ArrayList();
		// Copies the values so the scan does not iterate a table that other threads modify.
		longList.addAll(activeFolders.values());

		// Do the check, is in active jobs?
		boolean skip = false;
		for(int i=0; i<longList.size(); i++) {
			DrJob tmp = (DrJob)longList.get(i);
			if(coversFolder(tmp.getName(), folderName)) {
				skip = true;
				break;
			}
		}
		
		if(skip) {
			if(addToPending) {
				DrJob job = new DrJob();
				job.setName(folderName);
				job.setType(1);
				job.setServerName(serverName);
				job.setStartTime(System.currentTimeMillis());
				
				// Finally add to queue
				if(!isQueued(job)) {
					pendingJobs.enqueue(job); 
				}
			}
			return;
		}

		// Good to go. This folder is not being processed by a thread right now
		
		DrJob job = new DrJob();
		job.setType(1);
		activeJobCount++;
		job.setName(folderName);
		job.setStartTime(System.currentTimeMillis());
		// Hashtable.contains checks values (DrJob objects), not keys, so this test never matches a
		// folder name.
		if(activeFolders.contains(folderName)) {
			LoggingFW.log(LoggingFW.WARN, this, "An active DR folder already exists. " + folderName); 
		} else {
			activeFolders.put(folderName, job);  // insert the job
		}

		// Not all slaves are configured to receive files. This method may
		// throw an exception saying that the slave is not valid. Catch that.
		try {
			DrRunner runner = createFileSender();
			// This blocks until the sync finishes; the folder stays in activeFolders for that
			// whole time.
			runner.syncDirectory(new File(folderName), serverName, 0);
		} catch(VelroniaException e) {
			if(e.getErrorCode() == 100) {
				LoggingFW.log(LoggingFW.ERROR, this, "The server: " + serverName + " is not configured for DR-backup. Cannot backup data for disaster recovery.");
			} else {
				LoggingFW.log(LoggingFW.ERROR, this, "Unable to synchronize foldes to " + serverName + " - ERROR: " + e.getMessage());
			}
		} catch(Throwable t) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to backup folder " + folderName + " to a DR slave.");
		}

		// Finally remove from the hash-table, the folder name
		job = (DrJob)activeFolders.remove(folderName);
		if(job != null) {
			LoggingFW.log(LoggingFW.DEBUG, "DRJobs", "DR Folder [" + folderName + "] completed in " + GenericUtils.formatDuration(job.getElapsedTime())); 
		}
	}

	/** Sync patches in the PatchesDR dir, with the backup servers */
	public final void startPatchSync() {

		if(!isPrimaryServer()) {
			return;
		}

		// If the DR folder does not exist, no need sync patches
		File backupPatchDirectory = getDrPatchesDir();;
		if(!backupPatchDirectory.exists()) {
			return;
		}

		SlaveSyncTask task = new SlaveSyncTask(this);
		Thread t = new Thread(task);
		t.start();
	}

	/**
	 * Backup patches in the drPatches folder to a slave. Ideally this should be 
	 * done in a thread. This method will take a long time to execute.
	 */
	protected final void backupPatchesDr(String serverName) {

		// 1. Sync the patchesDR folder with the backup server
		// 2. Create a file named done.dat and upload it to signal the end of the sync
        File dirToBackup = getDrPatchesDir();
        backupFolder(dirToBackup.getPath(), serverName, false);

        File backupDoneFile = new File(dirToBackup, "done.dat");
        GenericUtils.writeString(backupDoneFile, "Hello world");
        
		DrRunner runner = createFileSender();
		runner.uploadFile(backupDoneFile, serverName, UPLOAD_REPOSITORY);
		backupDoneFile.delete();
	}

	/** 
	 * Upload user's repository to all DR slaves
	 */
	public final void backupRepository(String userName, String repositoryName) {

		// Only drType 2 marks a primary server. Unlike isPrimaryServer, this check does not
		// refresh the license state first.
		if(getDrType() != 2) {
			LoggingFW.log(LoggingFW.DEBUG, "DRJobs", "DR backup aborted. This machine is not a DR primary server.");
			return;
		}

		// Get a list of all slave items
		List slaves = getSlaveServers();
		if(slaves == null) {
			return;
		}

		// Backup the repository to each of the slave, one at a time
		for(int i=0; i<slaves.size(); i++) {
			String serverName = (String)slaves.get(i);
			
			// Keep this order: first the files of the repository, then the meta file and finally
			// the deletion file, because the meta file is used on the slave to remove deleted files
			
			// Backup physical files of the repository - first
			String userHomeDir = null;
			UserManager userMgr = UserManagerFactory.getInstance().createUserManager();
			DefaultUserHolder holder = userMgr.fetchUserHolder(userName, null);
			if(holder != null) {
				File userHomeFolder = holder.getFullRepositoryPath();
				if(userHomeFolder.exists()) {
					userHomeDir = userHomeFolder.getAbsolutePath();
					// Queued for later when another job already covers this path, so the meta and
					// deletion files below can arrive before the repository files.
					backupFolder(userHomeDir + "/" + repositoryName, serverName, true);
				}

				// Backup the meta-file
				File metaFile = new File(userHomeFolder, repositoryName + ".meta");
				DrRunner runner = createFileSender();
				runner.uploadFile(metaFile, serverName, 0);

				// Backup the sync-file
				File syncFile = new File(userHomeFolder, repositoryName + ".syncrify");
				runner.uploadFile(syncFile, serverName, 0);
				
				File deleteFile = new DeleteManager(userName).getDataFile();
				if(deleteFile.exists()) {
					runner.uploadFile(deleteFile, serverName, 0);					
				}
			}
		}

		// Now upload today's report file
		File reportFile = BackupReporter.getInstance().getTodaysReportFile(); 
		for(int i=0; i<slaves.size(); i++) {
			createFileSender().uploadFile(reportFile, (String)slaves.get(i), 0);
		}

		// Sync the backup log folder
		File backupLogFolder = BackupReporter.getInstance().getLogFile(userName, repositoryName);
		for(int i=0; i<slaves.size(); i++) {
			backupFolder(backupLogFolder.getPath(), (String)slaves.get(i), false);
		}
	}

	/** Backup patch files to slaves */
	public final void backupPatchFiles() {

		if(!isPrimaryServer()) {
			LoggingFW.log(LoggingFW.DEBUG, "DRJobs", "DR backup aborted. This machine is not a DR primary server."); 
			return;
		}
	
		// Get a list of all slave items
		List slaves = getSlaveServers();
		if(slaves == null) {
			return;
		}
	
		// Backup the file to each of the slave, one at a time
		for(int i=0; i<slaves.size(); i++) {
			backupConfigFile((String)slaves.get(i), UPLOAD_SHARED_FILE);
		}
	}

	/** Backup user map file to slaves */
	public final void backupUserMap() {

		if(!isPrimaryServer()) {
			LoggingFW.log(LoggingFW.DEBUG, "DRJobs", "DR backup aborted. This machine is not a DR primary server."); 
			return;
		}
	
		// Get a list of all slave items
		List slaves = getSlaveServers();
		if(slaves == null) {
			return;
		}
	
		// Backup the file to each of the slave, one at a time
		for(int i=0; i<slaves.size(); i++) {
			backupConfigFile((String)slaves.get(i), UPLOAD_USERS_MAP_FILE);
		}
	}

	/** 
	 * Upload user configuration to all DR slaves
	 */
	public final void backupUserConfig() {

		if(getDrType() != 2) {
			LoggingFW.log(LoggingFW.DEBUG, "DRJobs", "DR backup aborted. This machine is not a DR primary server."); 
			return;
		}

		// Get a list of all slave items
		List slaves = getSlaveServers();
		if(slaves == null) {
			return;
		}

		// Backup the file to each of the slave, one at a time
		for(int i=0; i<slaves.size(); i++) {
			backupConfigFile((String)slaves.get(i), UPLOAD_USER_CONFIGURATION);
		}
	}

	/**
	 * Update the drType flag in master config - do the trial license check and if 
	 * trial has expired or license was invalid then change server to not a DR
	 * server. This operation will only be executed every 60 minutes
	 */
	public final boolean refreshDrType() {

		// Do the check ONLY if we are a DR primary server
		if(getDrType() != 2) {
			return false;
		}

		// Has it been more than 60 minutes since the last check?
		if((lastStatusCheck + 60 * 60 * 1000) > System.currentTimeMillis()) {
			return false;
		}

		// Save current time
		lastStatusCheck = System.currentTimeMillis();

		// Do trial license check
		LicenseChecker lc = new LicenseChecker();
		if(lc.isTrialActive()) {
			return false;
		}

		// Well, trial is not active, then check for valid license key
		int code = lc.getStatus();
		// A status of 2 or higher is accepted as a valid license; anything lower demotes the
		// server to drType 0.
		if(code >= 2) {
			return false; // Okay
		} else {
			// No valid license. Change drType to not a DR server
			try {
				AppConfig.getInstance().setConfigValue("drType", "0");
				AppConfig.getInstance().saveConfig(); 
				return true;
			} catch(InvalidInputException e) {
				//  Not very important. We will hopefully get it the next time around
				return false;
			}
		}
	}

	/** 
	 * Copy the patches folder into the patchesDR folder, which is
	 * synchronized with all DR slaves. AppLauncher.jar is skipped.
	 */
	public final void copyPatchesToDr() {
		File source = new File("patches");
		File drDir = DrBackupManager.getInstance().getDrPatchesDir();
		if(!drDir.exists()) {
			drDir.mkdirs();
		}

		LauncherJarFilter filter = new LauncherJarFilter(this);
		try {
			GenericUtils.copyFiles(source, drDir, filter, false);
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to copy patches to patchesDR");
		}
	}

	/**
	 * Copy patches to DR - only if there are more than two patches 
	 * in the patches folder, meaning user had applied more patches. 
	 */
	public final void copyPatchesIfChanged() {

		if(!isPrimaryServer()) {
			return;
		}

		File actualPatchFolder = new File("patches");
		File[] files = actualPatchFolder.listFiles();
		if(files == null) {
			return;
		}

		// Patching is counted as changed only when the patches folder holds more than two entries.
		if(files.length > 2) {
			copyPatchesToDr();
		}
	}

	/**
	 * Each call builds a new runner, sized by maxDRThreads with a default of 5.
	 */
	private static final DrRunner createFileSender() {
		return new DrRunner(AppConfig.getInstance().getIntValue("maxDRThreads", 5));
	}

	/**
	 * This file, likely was deleted. Lets now synchronize the deletion with all
	 * slave servers.
	 */
	public final void backupFileToSlaves(File file) {

		if(getDrType() != 2) {
			LoggingFW.log(LoggingFW.DEBUG, "DRJobs", "DR backup aborted. This machine is not a DR primary server."); 
			return;
		}

		// Get a list of all slave items
		List slaves = getSlaveServers();
		if(slaves == null) {
			return;
		}

		// Sync the deletion with each of the slave, one at a time
		for(int i=0; i<slaves.size(); i++) {
			DrRunner runner = createFileSender();
			runner.deleteRemote((String)slaves.get(i), file);
		}
	}

	/** 
	 * Start synchronization of the supplied file - spawn a thread to do it
	 */
	public final void backupFileAsync(File file) {

		if(getDrType() != 2) {
			LoggingFW.log(LoggingFW.DEBUG, "DRJobs", "DR backup aborted. This machine is not a DR primary server."); 
			return;
		}
		
		FileBackupTask task = new FileBackupTask(this, file);
		Thread t = new Thread(task);
		t.start();
	}

	/** Is folderName the active folder itself or a folder inside it? */
	private static boolean coversFolder(String activeName, String folderName) {
		return folderName.equals(activeName) || folderName.startsWith(activeName + "/") || folderName.startsWith(activeName + File.separator);
	}

	/** Is a job already queued/ added? */
	private boolean isQueued(DrJob job) {
		ListIterator iter = pendingJobs.iterator();
		while(iter.hasNext()) {
			DrJob drJob = (DrJob)iter.next();
			if(drJob.equals(job)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Backs up the folders still waiting in the queue, so that a restart loses none of them.
	 */
	public final void shutdown() {
		while(!pendingJobs.isEmpty()) {
			DrJob job = (DrJob)pendingJobs.dequeue();
			backupFolder(job.getName(), job.getServerName(), true);
		}
	}

	/** 
	 * Backup pending jobs - every 10 minutes
	 */
	public final void startPeriodicBackup() {

		if(!isPrimaryServer()) {
			return;
		}

		PeriodicBackupTask task = new PeriodicBackupTask(this);
		Thread t = new Thread(task);
		t.start();
	}

	/**
	 * Listen to system messages, to implement actions on system events
	 */
	@Override
	public final void onMessage(int status, Object data) {

		// Status 2 with the AppConfig singleton as data triggers a push of AppConfig.xml to every
		// slave.
		if((status==2) && (data==AppConfig.getInstance())) {
			
			// Is this a DR server? If not, then quietly return
			if(!isPrimaryServer()) {
				LoggingFW.log(LoggingFW.DEBUG, "DRJobs", "DR backup aborted. This machine is not a DR primary server."); 
				return;
			}
			
			// Now see to whom are we supposed to backup? If it is not configured, fail quietly
			List slaves = getSlaveServers();
			if(slaves == null) {
				return;
			}
			
			for(int i=0; i<slaves.size(); i++) {
				backupConfigFile((String)slaves.get(i), UPLOAD_SERVER_CUSTOM_FILE);
			}
		}
	}

	/**
	 * Return a list of slave servers
	 * @return Null if the slave server list could not be parsed
	 */
	public final static List getSlaveServers() {

		String slaveServersLine = AppConfig.getInstance().getStringValue("slaveServers");
		return GenericUtils.parseCommaSeparated(slaveServersLine);
	}

	public final static int getDrType() {
		return AppConfig.getInstance().getIntValue("drType", 0);
	}
	
	/**
	 * The codes 1 to 4 are sent as the server type in the slave version check; the slave's type
	 * must match this string exactly.
	 */
	public final static String getServerType() {

		if(OsDetector.isWindows()) {
			return "1";
		}

		if(OsDetector.isLinux()) {
			return "2";
		}

		if(OsDetector.isMacOs()) {
			return "3";
		}

		return "4";
	}

	/** What is a PatchesDR folder? - A folder on file system */
	public final static File getDrPatchesDir() {
		return new File("patchesDR");
	}

	/**
	 * Backup server files to all DR slaves
	 */
	public final void backupServerFiles() {

		if(!isPrimaryServer()) {
			LoggingFW.log(LoggingFW.DEBUG, "DRJobs", "DR backup aborted. This machine is not a DR primary server."); 
			return;
		}

		// Get a list of all slave items
		List slaves = getSlaveServers();
		if(slaves == null) {
			return;
		}

		// Backup the server files to each of the slave, one at a time
		for(int i=0; i<slaves.size(); i++) {
			String slave = (String)slaves.get(i); 

			// Sync extlibs
			File extLibFolder = new File("extlibs"); 
			backupFolder(extLibFolder.getPath(), slave, false);

			// Sync sslCerts
			File sslCertsFolder = new File("htdocs/sslCert"); 
			backupFolder(sslCertsFolder.getPath(), slave, false);

			DrRunner runner = createFileSender();

			File sslFile = new File("config/server.properties"); 
			if(sslFile.exists()) {
				runner.uploadFile(sslFile, slave, 0);
			}
		}
	}

	/** Refresh the DR type and check whether this machine is a DR primary server */
	public final boolean isPrimaryServer() {
		refreshDrType();
		if(getDrType() == 2) {
			return true;
		}
		return false;
	}
	
	/**
	 * Validate a slave. Returns 1 if the slave is usable, 0 if it does not support DR,
	 * 2 if the server type differs, 3 if the timezone differs, -1 if no version was
	 * returned and -2 if the slave could not be reached
	 */
	public final int validateSlave(String slave) {

		try {
			// Now form a URL that can be connected to the slave
			URL u = new URL(slave);
			String protocol = u.getProtocol() + "://";
			int port = u.getPort();
			if(port == -1) {
				port = u.getDefaultPort();
			}
			String finalSlave = protocol + u.getHost() + ":" + port;

			// Compose the REST API that can fetch the version. user name, password are not needed for fetching version
			finalSlave += "/app?operation=version&st=dr";

			// Finally execute the remote call
			VersionProbe vp = new VersionProbe();
			String versionInfo = vp.fetchVersion(finalSlave);
			if(versionInfo == null) {
				return -1;
			}

			// versionInfo, contains several pieces of information, separated by pipes
			TokenList tl = new TokenList(versionInfo.trim(), "|");
			if(tl.size() < 2) {

				// We did not get enough information back from the slave to determine whether it supports DR
				return 0;
			}

			String slaveVersion = tl.getToken(0);
			String slaveBuild = tl.getToken(1);

			// The slave must report exactly "1" for both the version and the build token.
			if(!slaveVersion.equals("1") || !slaveBuild.equals("1")) {

				// Slave does not support DR
				return 0;
			}

			boolean isSlaveOk = true;
			boolean isServerTypeOk = true;
			// Older replies without a type or offset token skip those checks and still count as
			// usable.
			if(tl.size() >= 3) {
				// Now check if the server type matches
				isServerTypeOk = tl.getToken(2).equals(DrBackupManager.getServerType());

				if(tl.size() >= 4) {
					String remoteOffset = tl.getToken(3);
					// Compares raw UTC offsets in milliseconds at the current instant, so zones
					// that differ only in DST rules can pass now and fail later.
					String currentOffset = "" + TimeZone.getDefault().getOffset(System.currentTimeMillis());
					isSlaveOk = remoteOffset.equals(currentOffset);

					if(!isSlaveOk) {
						LoggingFW.log(LoggingFW.ERROR, this, "Wanted to add a slave server but timezones do not match. Offset on this server: " + TimeZone.getDefault().getOffset(System.currentTimeMillis()) + ", TZ on remote: " + tl.getToken(3) + ".");
					}
				}
			}

			if(!isServerTypeOk) {

				// Newly added server is not the right kind of server for backup. Two servers with
				// different directory structure cannot perform syncs
				return 2;
			} else if(!isSlaveOk) {
				
				// Timezones of the two servers do not match - code = 3
				return 3;
			} else {
				// All is okay. Lets can backup to this server - code=1
				return 1;
			}

		} catch (MalformedURLException e) {
			LoggingFW.log(LoggingFW.ERROR, this, "URL for newly added slave is not valid: " + e.getMessage()); 
			return -2;
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, this, "A slave server did not respond correctly. " + e.getMessage()); 
			return -2;
		}
	}

	/**
	 * Status of the backup
	 */
	public final Iterator getActiveFolders() {
		return activeFolders.values().iterator();
	}

	/**
	 * Status of the backup
	 */
	public final ListIterator getPendingJobs() {
		return pendingJobs.iterator();
	}

	/**
	 * Perform backup to all the slaves now
	 */
	public final void backupToAllSlaves() {
		
		if(getDrType() != 2) {
			LoggingFW.log(LoggingFW.DEBUG, "DRJobs", "DR backup aborted. This machine is not a DR primary server."); 
			return;
		}
		
		// Get a list of all slave items
		List slaves = getSlaveServers();
		if(slaves == null) {
			return;
		}

		for(int i=0; i<slaves.size(); i++) {
			String slave = (String)slaves.get(i);
			backupToSlave(slave);
		}

		// Backup the files in the config folder: ClientDefaults.dat, server file exceptions, Alert.txt and PasswordRestore.txt
		if(!isPrimaryServer()) {
			LoggingFW.log(LoggingFW.DEBUG, "DRJobs", "DR backup aborted. This machine is not a DR primary server."); 
			return;
		}

		DrRunner runner = createFileSender();

		List servers = getSlaveServers();
		if(servers == null) {
			return;
		}
	
		File backupTmp = new File(StaticConfig.getInstance().getConfigFolder() + GenericUtils.FILE_SEPARATOR + "ClientDefaults.dat"); 
		File sfe = ServerFileExceptions.getInstance().getFile();
		File alert = new File(StaticConfig.getInstance().getConfigFolder(), "Alert.txt");
		File pr = new File(StaticConfig.getInstance().getConfigFolder(), "PasswordRestore.txt");
		
		// Backup the files to each of the slave, one at a time
		for(int i=0; i<servers.size(); i++) {
			if(backupTmp.exists()) {
				runner.uploadFile(backupTmp, (String)servers.get(i), 0);			
			}
	
			if(sfe.exists()) {
				runner.uploadFile(sfe, (String)servers.get(i), 0);			
			}
	
			if(alert.exists()) {
				runner.uploadFile(alert, (String)servers.get(i), 0);			
			}
	
			if(pr.exists()) {
				runner.uploadFile(pr, (String)servers.get(i), 0);			
			}
		}
	}

	/**
	 * Perform backup to one of the slave servers. This consumes a lot of resources
	 * and is best done one at a time
	 */
	public final void backupToSlave(String slave) {
		
		if(getDrType() != 2) {
			LoggingFW.log(LoggingFW.DEBUG, "DRJobs", "DR backup aborted. This machine is not a DR primary server."); 
			return;
		}

		// Backup the repositories of all users
		if(getDrType() != 2) {
			LoggingFW.log(LoggingFW.DEBUG, "DRJobs", "DR backup aborted. This machine is not a DR primary server."); 
		} else {
			// Perform the initial validation
			int slaveStatus = validateSlave(slave);
			if(slaveStatus == 1) {
				// Okay this is fine so far. Lets do full backup
				UserManager um = UserManagerFactory.getInstance().createUserManager();
				List allUsers = um.getAllUsers();
				for(int i=0; i<allUsers.size(); i++) {
					// Okay, this slave is approved, do sync now
					UserBean user = (UserBean) allUsers.get(i);
					DefaultUserHolder dummyUserHolder = um.fetchUserHolder(user.getLogin(), null);
					LoggingFW.log(LoggingFW.DEBUG, "DRJobs", "Backup up " + dummyUserHolder.getFullRepositoryPath() + " to " + slave);
					// Passes true so a repository that is busy now is queued for the periodic
					// task.
					backupFolder(dummyUserHolder.getFullRepositoryPath().getAbsolutePath(), slave, true);
				}
			} else {
				LoggingFW.log(LoggingFW.ERROR, this, slave + " is not configured as a valid slave. Cannot run backup for DR. Returned code: " + slaveStatus); 
			}
		}

		// Backup the report folder
		backupFolder("Reports", slave, false);
		backupFolder("ClientBackupLogs", slave, false);
		
		// Backup all custom clients on this server
		backupFolder("customClient", slave, false);

		// Backup the branding folder
		backupFolder("branding", slave, false);

		// Backup server config file - AppConfig.xml
		backupConfigFile(slave, UPLOAD_SERVER_CUSTOM_FILE);
		// Backup user config file - user.xml file
		backupConfigFile(slave, UPLOAD_USER_CONFIGURATION);
		// Backup RepositoryExceptions.dat file
		backupConfigFile(slave, UPLOAD_SHARED_FILE);
		// Backup umap.dat file - For Login Name settings
		backupConfigFile(slave, UPLOAD_USERS_MAP_FILE);

		// Backup the sslSettings file
		File sslFile = new File("config/server.properties"); 
		if(sslFile.exists()) {
			DrRunner runner = createFileSender();
			runner.uploadFile(sslFile, slave, 0);
		}
	}
	
	/**
	 * Perform full backup to all or one of the slaves
	 */
	public final void startFullBackup(final String serverName) {

		if(!isPrimaryServer()) {
			return;
		}

		// Is another backup already running for less than 10 days, skip
		Long startTime = (Long)backupStartTimes.get(serverName);
		// A run is considered stale after 10 days (864,000,000 ms); only then may a new full
		// backup for the same key start.
		if(startTime == null || (startTime.longValue() + 60 * 60 * 1000 * 24 * 10) <= System.currentTimeMillis()) {
			// Either the backup time is not there or those are, but very old and expired by 10 days					
		} else {
			// Backup appears to be running - started less than 10 days ago
			LoggingFW.log(LoggingFW.WARN, this, "Skipping total backup request. An older backup is already running. It was started on " + GenericUtils.formatNumber(startTime.longValue()));
			return;
		}
		
		FullBackupTask task = new FullBackupTask(this, serverName);
		Thread t = new Thread(task);
		t.start();
	}
}
