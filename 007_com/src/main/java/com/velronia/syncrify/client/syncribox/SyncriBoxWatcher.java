package com.velronia.syncrify.client.syncribox;
import network.FileNameUtil;
import app.build.ServerConfig;

import com.velronia.syncrify.api.SyncriBoxCredentials;
import com.velronia.syncrify.client.BackupRunner;
import com.velronia.syncrify.client.ClientConfig;
import com.velronia.syncrify.client.ClientEnvironment;
import com.velronia.syncrify.client.ClientProfile;
import com.velronia.syncrify.client.HttpProbe;
import com.velronia.syncrify.client.BackupJob;
import com.velronia.syncrify.client.RwpHolder;
import com.velronia.syncrify.client.FileListFetcher;
import com.velronia.syncrify.client.ServerSelector;
import com.velronia.syncrify.client.ServiceRestarter;
import com.velronia.syncrify.client.SharedProject;
import com.velronia.syncrify.support2.Branding;
import fileops.SpecialFolders;
import app.files.DirectoryWatcher;
import app.files.WatchListener;
import fileops.FileOperations;
import logging.Logger;
import app.crypt.ClientUtils;
import com.velronia.archive.FileLocker;
import app.crypt.OsDetector;
import app.crypt.TokenList;
import app.xml.XmlReader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.w3c.dom.NodeList;

/**
 * Watches the SyncriBox folders and the server and runs backups for the changes found.
 */
public final class SyncriBoxWatcher implements WatchListener {
	enum WatchState {
		wsCompleted,
		wsNeverWatched,
		wsQueued,
		wsRunning	
	};
	
	final class WatchedFile {
		WatchListener.WatchEventKind eventType;
		long lastEventTime = System.currentTimeMillis();
		long lastRunTime;
		private boolean modifiedOnClient;
		WatchState state = WatchState.wsNeverWatched;
		
		WatchedFile(WatchListener.WatchEventKind eventType, boolean modifiedOnClient) {
			this.eventType = eventType;
			this.modifiedOnClient = true;
		}
		
		/**
		 * A file is pending only while it is queued and has had an event since its last run.
		 * Running and completed entries are never counted.
		 */
		final boolean isPendingBackup() {
			return (lastRunTime < lastEventTime && state == WatchState.wsQueued);
		
		}
		
		@Override
		public final String toString() {
			return "LastEvent: "+ ClientUtils.formatTime(lastEventTime)+", LastRunTime: "+ ClientUtils.formatTime(lastRunTime) +", State: "+ state+", type: "+ eventType +", modifiedOnClient: "+ modifiedOnClient;
		}
	}

	private ClientProfile profile;
	private List<SharedProject> sharedProjects;
	private boolean paused = false; // set's to true when backup is being run
	private SyncriBoxView backupWatcher;
	private SyncriBoxCredentials credentials;
	private boolean backupRunning = false; // true if a backup is being run; used to prevent two backups from launching
	private long lastFullBackupTime; // when the last full backup was run
	private long lastArtifactId; // last Artifact ID fetched from server
	private long lastSharedCheckTime; // last time shared projects were checked from server
	private RwpHolder rwpParam;
	private boolean stopped = false;
	private Thread clientWatcherThread; // queue thread of the latest start
	private Thread serverWatcherThread; // polling thread of the latest start
	
	
	private Hashtable<Path, WatchedFile> watchedFiles = new Hashtable<Path,WatchedFile>();
	
	/**
	 * Constructor.
	 * @param backupWatcher	a reference to the backupWatcher
	 */
	public SyncriBoxWatcher(SyncriBoxView backupWatcher) {
		this.backupWatcher = backupWatcher;
	}

	/**
	 * Creates and saves a new profile for the given credentials with the given folders included.
	 * @param credentials	credentials filled by user 
	 * @param includedFolders list of folders to include in the backup
	 */
	private void addProfile(SyncriBoxCredentials credentials, List<File> includedFolders) {
		FileListFetcher serverApi = new FileListFetcher();
		
		// attempt to fetch configuration information from  the server
		ServerConfig conf = serverApi.fetchConfig(credentials);
		if (conf == null) {
			Logger.log(Logger.ERROR, this, "Unable to add profile for SyncriBox. Server configuration parameters is invalid.");
			return;
		}

		if (backupWatcher != null) {
			// update the configuration info in the backupWatcher
			backupWatcher.setConfig(conf);
		}
		
		ClientProfile aProfile = ClientProfile.forUser(credentials.getUid(), true);

		aProfile.setServerUrl(credentials.getServerUrl());
		aProfile.setUserEmail(credentials.getUid());
		aProfile.setPassword(credentials.getPwd());
		aProfile.setBackupType(1);
		aProfile.setCompressFiles(true);
		aProfile.setCreator(System.getProperty("user.name"));
		aProfile.setDeleteFromServer(true);
		aProfile.setDirection(1);
		// use the encryption key defined at server level
		aProfile.setEncryptionKey(conf.getEncryptionKey());
		aProfile.setSharedProjectsEnabled(true);
		aProfile.resetSharedProjectPath(conf);
		
		if (includedFolders.size() > 0) {
			List<BackupJob> includedObjects = new ArrayList<BackupJob>();
			for (File oneFolder: includedFolders) {
				BackupJob oneHolder = new BackupJob();
				// The server path is chosen against the holders already added, so two folders with
				// the same name get different server paths.
				oneHolder.setServerPath(ClientProfile.uniqueServerPath(oneFolder, includedObjects));
				oneHolder.setPath(oneFolder.getAbsolutePath());
				// Files starting with "~" or ending in ".tmp" are also ignored in onEvent. The
				// same filter string is used when folders are added in updateFolders.
				oneHolder.setSelectionFilter("^~|^*.tmp|^.DS_Store|^thumbs.db|^desktop.ini|^syncriboxhf.ico");
				includedObjects.add(oneHolder);
			}
			aProfile.setIncludedObjects(includedObjects);
		}
		aProfile.setSchedulingType(3);
		// 10000000 versions when the server has versioning on, and 0 otherwise.
		aProfile.setVersionsToKeep(conf.isVersioningEnabled()?10000000:0); // no versions unless versioning is enabled on the server
        aProfile.save(false);
		
		// The RWP data is reset only after the profile has been saved.
		new FileListFetcher().resetRwp(aProfile, false, true);
	}

	/**
	 * Polls server for artifact. If found, will run backup for that share.
	 * <br><br>
	 * This method is called in a separate thread.
	 */
	protected final void pollServer() {
		// This loop runs until pauseWatching sets stopped or a later start makes a new polling
		// thread. Exceptions inside one poll are caught so that polling continues.
		while (true) {
			long lastArchitectedFetched = System.currentTimeMillis();
			ClientUtils.sleepMillis(60000);
			if (stopped || Thread.currentThread() != serverWatcherThread) {
				break;
			}
			
			// A one-minute sleep that took more than 120000 ms can only mean the process was
			// suspended, so this is used as a wake-from-sleep signal.
			if ((System.currentTimeMillis() - lastArchitectedFetched) > (2 * 60000)) {
				// a one minute sleep that took more than two minutes means the machine probably went to sleep.
				// move the last full backup time back by a day and a second so that a full backup runs now
				lastFullBackupTime = (System.currentTimeMillis() - 86401000L);
				Logger.log(Logger.DEBUG, "SyncriBoxExecutor", "Running a full backup. Looks like machine woke up from sleep");
				runScheduledBackups();
			}

			// Artifact fetching is skipped while runBackup has paused the watcher, so two backups
			// never overlap from this thread.
			if (paused) {
				Logger.log(Logger.DEBUG, "SyncriBoxExecutor", "Skipping artifact fetching. Backup is in progress.");
				continue;
			}
			
			try {
				int serverIndex = ServerSelector.getInstance().getPreferredHostIndex(profile);
				FileListFetcher serverApi = new FileListFetcher();
				Logger.log(Logger.DEBUG, "SyncriBoxExecutor", "Fetching artifact");
				String serverUrl = profile.getServerUrlForHost(serverIndex);
				String uid = profile.getUserEmail();
				String password = profile.getWorkingPassword();

	    		String url = FileListFetcher.toAppUrl(serverUrl);
	    		Map<String, String> params = new HashMap<String, String>();
	    		params.put("operation", "sboxSync");
	    		params.put("cid", ClientConfig.getInstance().getClientId());
	    		params.put("uid", uid);
	    		params.put("pwd", password);
	    		params.put("lastid", String.valueOf(lastArtifactId));
	    		params.put("st", "fetch");
	    		String artifact = new HttpProbe().send(url, params, "UTF-8", 60000);
	    		if (Logger.isEnabled("SyncriBoxExecutor")) {
	    			Logger.log(Logger.DEBUG, "SyncriBoxExecutor", "Artifact: "+ artifact);
	    		}
	    		XmlReader reader = new XmlReader(ClientUtils.toStream(artifact));
	    		int statCode = Integer.parseInt(reader.readPath("/SyncriBox/StatCode"));
	    		// -2 means authentication failed. Any code other than 1 means nothing to process.
	    		// In both cases the next poll comes after the usual one-minute sleep.
	    		if (statCode == -2) {
	    			// authentication failed
	    			Logger.log(Logger.ERROR, this, "Authentication failed. Ensure userid/password is correct.");
	    			continue;
	    		}
	    		if (statCode != 1) {
	    			// no results to process
	    			continue;
	    		}

	    		long serverLastId = Long.parseLong(reader.readPath("/SyncriBox/LastId"));
	    		
	    		// if the server's last ID is less than what we have, it probably means the server was restarted
	    		if (serverLastId >= 0 && serverLastId < lastArtifactId) {
	    			// there was a restart, we'll reset the lastArtifactId to the serverLastId
	    			lastArtifactId = serverLastId;
	    			Logger.log(Logger.INFO, this, "Detected a server restart. Resetting last ID.");
	    		}
				NodeList artifactNodes = reader.selectNodes("/SyncriBox/SyncriBoxArtfacts/SyncriBoxArtifact");
				HashSet<String> backupTargets = new HashSet<String>();
	    		for (int i = 0; i < artifactNodes.getLength(); i++) {
	    			long artifactId = Long.parseLong(reader.readChildText(artifactNodes.item(i), "Id"));
	    			String serverPath = reader.readChildText(artifactNodes.item(i), "ServerPath");
	    			String deeperFolderName = reader.readChildText(artifactNodes.item(i), "DeeperFolderName");
	    			// lastArtifactId only moves up to the highest ID seen. It is sent as "lastid"
	    			// on the next poll, so each artifact is fetched once.
	    			if (artifactId > lastArtifactId) {
	                    {
	                        lastArtifactId = artifactId;
	                    }
	    			}
	    			// If no included folder matches serverPath, the exception is caught below and
	    			// logged. The backup targets already collected for this poll are then not run.
	    			BackupJob profileFolder = profile.findIncludedExact(serverPath);
	    			// The two paths are joined with "|" so the set removes duplicates. Several
	    			// artifacts for the same folder cause only one backup. The key is split again
	    			// on "|" below.
	    			String backupKey = profileFolder.getPath() + "|" + profileFolder.resolveFile(deeperFolderName).getAbsolutePath();
	    			backupTargets.add(backupKey);
	    			Logger.log(Logger.DEBUG, "SyncriBoxExecutor", "Adding: "+ backupKey +" for backup");
	    		}
	    		
	    		for (String target: backupTargets) {
	    			TokenList tokens = new TokenList(target, "|");
	    			Logger.log(Logger.DEBUG, "SyncriBoxExecutor", "Running backup on: "+ tokens.getToken(0) +", path: "+ tokens.getToken(1));
	    			runBackup(new File(tokens.getToken(0)), new File(tokens.getToken(1)), false);
	    		}
			} catch (Exception e) {
    			Logger.log(Logger.ERROR, this, "Unable to fetch SyncriBox artifacts. "+ e.getMessage());
			}
		}
	}
	
	public final String describeWatchedFiles() {
		Enumeration<Path> keys = watchedFiles.keys();
		StringBuffer buffer = new StringBuffer();
		while (keys.hasMoreElements()) {
			Path onePath = keys.nextElement();
			WatchedFile anEvent = watchedFiles.get(onePath);
			buffer.append(onePath.toString()).append(" - ").append(anEvent.toString()).append(ClientUtils.lineSeparator);
		}
		return buffer.toString();
	}
	
	/**
	 * Starts watching the local folders and the server, each in a separate thread
	 * @return 1 if no profile exists for the credentials, 0 otherwise
	 */
	public final int start() {
		profile = loadProfile(credentials.getUid());
		if (profile == null) {
			return 1;
		}
		
		// ensure that the 'configured' encryption key matches what was entered in by user at dialog box
		if (!backupWatcher.matchesEncryptionPassword(profile.getEncryptionKey())) {
			Logger.log(Logger.WARN, this, "Encryption password does not match with server's key");
			profile.setEncryptionKey(backupWatcher.getEncryptionPassword());
			profile.save(false);		
		}
		
		stopped = false;
		try {
			DirectoryWatcher.getInstance().addViewer(this);
			List<BackupJob> includedObjects = profile.getIncludedObjects();
			for (BackupJob holder: includedObjects) {
				File file = new File(holder.getPath());
				// Folders that are missing or are not directories are not watched. A failure on
				// one folder does not stop the others from being added.
				if (file.exists() && file.isDirectory()) {
					try {
						DirectoryWatcher.getInstance().watch(file.toPath());
					} catch (Exception e) {
						Logger.log(Logger.ERROR, this, "Unable to add "+ file.getAbsolutePath() +" to watch list. "+ e.getMessage());
					}
				}
			}
		} catch (Throwable e) {
			Logger.log(Logger.ERROR, this, "Unable to start watching folders: "+ e.getMessage());
		}

		Runnable task = new Runnable() {
			@Override
			public final void run() {
				SyncriBoxWatcher me = SyncriBoxWatcher.this;
				while (true) {
					try  {
						// wait for a short time before looping again 
						Thread.sleep(10*1000);
					} catch (InterruptedException e) {
						break;
					}
					
					// The thread ends when pauseWatching sets stopped, when there is no profile, or
					// when a later start has made a new queue thread.
					if (me.stopped || me.profile == null || Thread.currentThread() != me.clientWatcherThread) {
						break;
					}
					try {
						me.runScheduledBackups();
						if (Logger.isEnabled("SyncriBoxExecutor")) {
							if (me.watchedFiles.size() > 0) {
								Logger.log(Logger.DEBUG, "SyncriBoxExecutor", "--------------- RUNNING QUEUE BACKUP [Start] ---------------");
								Logger.log(Logger.DEBUG, "SyncriBoxExecutor", "Printing existing watched files. Total: "+ me.watchedFiles.size());
								Enumeration<Path> embeddedFolderPaths = me.watchedFiles.keys();
								int size = me.watchedFiles.size();
								int i = 1;
								while (embeddedFolderPaths.hasMoreElements()) {
									Path path = embeddedFolderPaths.nextElement();
									WatchedFile watchedFile = me.watchedFiles.get(path);
									if (Logger.isEnabled("SyncriBoxExecutor")) {
										Logger.log(Logger.DEBUG, "SyncriBoxExecutor", "Path ("+ i +" of "+ size +") : ["+ path +"] - "+ watchedFile.toString());
									}
									i++;
								}
								Logger.log(Logger.DEBUG, "SyncriBoxExecutor", "--------------- RUNNING QUEUE BACKUP [End] ---------------");
							}
						}

						// The threshold comes from the system property
						// "max.file.count.for.fullbackup". It defaults to 15, and an unparseable
						// value also gives 15.
						int maxModifiedFileCount = ClientUtils.parseIntOrDefault(System.getProperty("max.file.count.for.fullbackup", "15"), 15);
						
						// don't attempt to process the queue if more files were modified than the threshold;
						// run a full backup instead
						int modifiedFilesCount = me.countModifiedFiles();
						// Setting lastFullBackupTime to 0 makes the next runScheduledBackups run a
						// full backup. The queue is cleared because that full backup covers every
						// queued file.
						if (modifiedFilesCount > maxModifiedFileCount) {
							me.lastFullBackupTime = 0;
							Logger.log(Logger.INFO, me, (modifiedFilesCount +" files were modified, which is more than "+ maxModifiedFileCount +". Will run a full backup in about a minute"));
							ClientUtils.sleepMillis(60000); // let's wait another minute before truly launching the backup
							me.watchedFiles.clear();
							continue;
						}
						
						if (modifiedFilesCount > 0) {
							Logger.log(Logger.DEBUG, "SyncriBoxExecutor", modifiedFilesCount +" files(s) found modified while watching.");
						}

						// run pending backups
						Enumeration<Path> keys = me.watchedFiles.keys();
						
						// entries are removed after the loop, not while iterating
						List<Path> forDeleting = new ArrayList<Path>();
						while (keys.hasMoreElements()) {
							Path path = keys.nextElement();
							WatchedFile watchedFile = me.watchedFiles.get(path);
							File theActualFile = path.toFile();

							// A file that is not writable is skipped without being dropped.
							// Because of this continue, the five-minute removal check below is not
							// reached for it either.
							if (System.getProperty("check.writable.b4.watched.backup", "true").equals("true")) {
								if (theActualFile.exists() && !theActualFile.canWrite())
								{
									Logger.log(Logger.DEBUG, "SyncriBoxExecutor", path.toString() +" is currently being modified. Will wait...");
									continue;
								}
							}

							if (watchedFile.isPendingBackup()) {
								boolean runBackup = false;
								if (watchedFile.eventType == WatchListener.WatchEventKind.FILE_DELETED) {
									// there was a delete
									// will run this only if the file was last modified a minute or longer ago
									if (theActualFile.lastModified() < (System.currentTimeMillis() - (1000*60))) {
										runBackup = true;
									}
									Logger.log(Logger.DEBUG, "SyncriBoxExecutor", "Running a delete on  "+ path);
								}
								
								// not allow running the backup for a newly created file 
								// until it is stable; use 1 minute for that period
								if (watchedFile.eventType == WatchListener.WatchEventKind.FILE_CREATE) {
									// will run only if the createEvent happened 1 or more minute ago
									if (watchedFile.lastEventTime < (System.currentTimeMillis() - (1000*60))) {
										runBackup = true;
										Logger.log(Logger.DEBUG, "SyncriBoxExecutor", "Running a new file  "+ path);
									} else {
										Logger.log(Logger.DEBUG, "SyncriBoxExecutor", "Skipping a new file  "+ path +". Will wait a minute for it to settle");
									}
								} else {
									// do not run the backup if this file has not been released
									FileLocker fileLocker = new FileLocker();
									// The file is only backed up if a lock can be taken and
									// released, meaning no other process is still holding it.
									if (fileLocker.tryRelease(path.toFile())) {
										runBackup = true;
										Logger.log(Logger.DEBUG, "SyncriBoxExecutor", "Running "+ watchedFile.eventType +" on "+ path);
									}
								}
								
								if (runBackup) {
									// mark as running so that new events for this file do not change its data
									// while the backup runs
									watchedFile.state = WatchState.wsRunning;

									// fetch the top level folder to which this path is in. that is needed
									// to be able to run a backup.
									File file = path.toFile();
									BackupJob topLevelFolder = me.profile.findIncludedForPath(file.getAbsolutePath());
									if (topLevelFolder == null) {
										Logger.log(Logger.ERROR, me, "Unable to find the top level folder for "+ file);
									} else {
										// A file that no longer exists cannot be backed up itself,
										// so its parent folder is backed up instead. A path with
										// no parent is skipped.
										if (file.exists()) {
											me.runBackupFor(me.profile, file, new File(topLevelFolder.getPath()), false); // run a backup for this file
										} else {
											// file does not exist.
											// let's try the parent
											if (file.getParentFile() != null) {
												me.runBackupFor(me.profile, file.getParentFile(), new File(topLevelFolder.getPath()), false);
											}
										}
									}
									// The run time is set after the backup. An event recorded
									// later makes isPendingBackup true again once the state is
									// back to queued.
									watchedFile.lastRunTime = System.currentTimeMillis();
									watchedFile.state = WatchState.wsCompleted;
								}
							}

							// drop entries whose file is gone or whose last event is more than five minutes old
							boolean longTimeSinceEvent = (watchedFile.lastEventTime < (System.currentTimeMillis()-(5*1000*60)));
							if (theActualFile.exists() && !longTimeSinceEvent) {
								continue;
							}
							
							forDeleting.add(path);
						}

						for (Path path: forDeleting) {
							me.watchedFiles.remove(path);
						}
					} catch (Throwable e) {
						Logger.log(Logger.ERROR, me, "Ran into error in SyncriBox execution thread. "+ e.getMessage());
					}
				}				
			}
		};
		
		clientWatcherThread = new Thread(task);
		clientWatcherThread.setName("clientWatcher");
		clientWatcherThread.start();
		
		Runnable runnableObj = new Runnable() {
			@Override
			public final void run() {
				try {
					pollServer();
				} catch (Throwable e) {
					Logger.log(Logger.CRITICAL, this, "Watcher thread died unexpected. "+ e.getMessage(), e);
				}
			}
		};
		serverWatcherThread = new Thread(runnableObj);
		serverWatcherThread.setName("serverWatcher");
		serverWatcherThread.start();
		
		return 0;
	}
	
	public static ClientProfile loadProfile(String userId) {
		ClientProfile profile = ClientProfile.forUser(userId, false);
		if (!profile.isValid()) {
			return null;
		} else {
			return profile;
		}
	}
	
	public final RwpHolder getRwpParam() {
		if (rwpParam != null) {
			return rwpParam;
		}
		
		if (profile != null) {
			try {
				rwpParam = new FileListFetcher().fetchRwpMetadata(profile.getServerHost());
			} catch (IOException e) {
				Logger.log(Logger.ERROR, this, "Unable to fetch RWP Param. "+ e.getMessage());
			}
		}
		
		return rwpParam;
	}

	@Override
	public final void onEvent(Path onePath, WatchListener.WatchEventKind eventType) {
		if (profile == null) {
			Logger.log(Logger.WARN, this, "Active Profile is null in. Cannot add file.");
			return;
		}
		
		if (onePath == null) {
			return;
		}
		
		// we ignore directories here
		if (onePath.toFile().isDirectory()) {
			return;
		}

		// we ignore temporary files
		String fileName = onePath.toFile().getName();
		if (fileName.startsWith("~")) {
			return;
		}
		
		if (fileName.toLowerCase().endsWith(".tmp")) {
			return;
		}
		
		// A file event that arrives during runBackup is dropped, not queued. Changes made during a
		// backup are left to the next backup or event.
		if (paused) {
			// if paused, that means a backup is in progress; new events are not recorded
			// so that the data of the running backup is not changed
			Logger.log(Logger.INFO, this, "Ignoring file save events while paused");
			return;
		}
		
		WatchedFile watchedFile = watchedFiles.get(onePath);
		if (watchedFile == null) {
			watchedFile = new WatchedFile(eventType, true);
			watchedFile.state = WatchState.wsQueued;
			// put returns the earlier mapping. It is normally null here because get just returned
			// null, and the else branch only logs the earlier entry's state.
			watchedFile = watchedFiles.put(onePath, watchedFile);
			if (watchedFile == null) {
				Logger.log(Logger.DEBUG, "SyncriBoxExecutor", "Adding "+ onePath.toString() +" to watched files.");
			} else {
				Logger.log(Logger.DEBUG, "SyncriBoxExecutor", "Adding "+ onePath.toString() +" to watched files. Previous state: "+ watchedFile.state);
			}
		} else {
			// do not change any data for this watchedFile while it is running
			if (watchedFile.state == WatchState.wsRunning) {
				Logger.log(Logger.DEBUG, "SyncriBoxExecutor", "A backup is already running for "+ onePath.toString() +". Will NOT modify any data for this file." );
			} else {
				watchedFile.lastEventTime = System.currentTimeMillis();
				watchedFile.eventType = eventType;
				// Only completed or never-watched entries move back to queued. A queued entry
				// stays queued with its newer event time and type.
				if (watchedFile.state == WatchState.wsCompleted ||
						watchedFile.state == WatchState.wsNeverWatched) {
					watchedFile.state = WatchState.wsQueued;
				}
			}
		}
	}

	/**
	 * @return the profile
	 */
	public final ClientProfile getProfile() {
		return profile;
	}
	
	public static File getSyncriBoxHome(String localRoot) {
		if (localRoot == null || localRoot.isEmpty()) {
			localRoot = Branding.getInstance().getProperties().getProperty("syncribox.folder.name", "SyncriBox");
		}

		// The system properties "syncribox.root" and "syncribox.home" override the user home
		// folder and the folder name.
		String userHome = System.getProperty("syncribox.root", System.getProperty("user.home"));
		File rootPath = new File(userHome, System.getProperty("syncribox.home", localRoot));
		// The icon and desktop.ini are written only when this call creates the folder. An existing
		// folder is returned as it is.
		if (!rootPath.exists()) {
			if (rootPath.mkdirs()) {
				if (OsDetector.isWindows()) {
					FileListFetcher serverApi = new FileListFetcher();
					byte[] icon = serverApi.loadImageBytes("images/syncriBoxIcon.gif");
					File icoFile = new File(rootPath, "syncriboxhf.ico");
					ClientUtils.writeBytes(icoFile, icon);
					// create a desktop.ini that points to the icon
					FileOperations fos = FileNameUtil.getFileOperations();
					try {
						fos.setSystemAttribute(rootPath);
						// desktop.ini uses Windows line endings.
						String newLine = "\r\n";
						StringBuffer content = new StringBuffer();
						content.append("[.ShellClassInfo]").append(newLine);
						content.append("IconFile=syncriboxhf.ico").append(newLine);
						content.append("IconIndex=0").append(newLine);
						content.append("InfoTip=Private cloud folder for ").append(Branding.getInstance().getProperties().getProperty("client.branding.appName", "SyncriBox")).append(newLine);
						File desktopIni = new File(rootPath, "desktop.ini");
						ClientUtils.writeText(desktopIni, content.toString());
						fos.hideFile(desktopIni);
						fos.hideFile(icoFile);
					} catch (IOException e) {
						Logger.log(Logger.ERROR, "SyncriBoxExecutor", "Unable to set hidden attr for SyncriBoxHF.ico");
					}
				}
			}
		}
		
		return rootPath;
	}

	/**
	 * @return number of files found that are marked for backup
	 */
	private int countModifiedFiles() {
    	int modifiedFilesCount = 0;
    	Collection<WatchedFile> values = watchedFiles.values();
    	for (WatchedFile wf: values) {
    		if (wf.isPendingBackup()) {
    			modifiedFilesCount++;
    		}
    	}
		return modifiedFilesCount;
	}

	/**
	 * adds custom syncribox icon to the folder if the OS is Windows.
	 * @param rootPath the shared project folder to decorate
	 */
	final void decorateSharedFolder(File rootPath) {
		if (OsDetector.isWindows()) {
			FileListFetcher serverApi = new FileListFetcher();
			byte[] icon = serverApi.loadImageBytes("images/sharedProj.gif");
			File icoFile = new File(rootPath, "syncriboxhf.ico");
			ClientUtils.writeBytes(icoFile, icon);
			// create a desktop.ini that points to the icon
			FileOperations fos = FileNameUtil.getFileOperations();
			try {
				fos.setSystemAttribute(rootPath);
				String newLine = "\r\n";
				StringBuffer content = new StringBuffer();
				content.append("[.ShellClassInfo]").append(newLine);
				content.append("IconFile=syncriboxhf.ico").append(newLine);
				content.append("IconIndex=0").append(newLine);
				content.append("InfoTip=Shared Project folder for ").append(Branding.getInstance().getProperties().getProperty("client.branding.appName", "SyncriBox")).append(newLine);
				File desktopIni = new File(rootPath, "desktop.ini");
				ClientUtils.writeText(desktopIni, content.toString());
				fos.hideFile(desktopIni);
				fos.hideFile(icoFile);
			} catch (IOException e) {
				Logger.log(Logger.ERROR, "SyncriBoxExecutor", "Unable to set hidden attr for sharedProj.ico");
			}
		}
	}

	/**
	 * Creates a profile with the selected folders, or updates the folders and credentials of the existing one
	 * @param folders	the selected folders
	 * @param credentials	the credentials to use
	 */
	public final void updateFolders(List<FolderEntry> folders, SyncriBoxCredentials credentials) {
		this.credentials = credentials;
		
		// attempt to load profile. if one does not exist, create a new profile with only the selected folder
		// if a profile does exist, that means perhaps the used unticked some folders or added some new folders
		// in that case, just add the new folders to the existing profile
		ClientProfile aProfile = SyncriBoxWatcher.loadProfile(this.credentials.getUid());
		if (aProfile == null) {
			List<File> includedFolders = new ArrayList<File>();

			for (FolderEntry folderEntry: folders) {
				// Only entries of kind 0 or 1 (added by the user) become included folders.
				if (folderEntry.kind <= 1) {
					File folder = new File(folderEntry.path);
					includedFolders.add(folder);
				}
			}

			// add the standard user folders selected in the credentials' folder bitmap
			SpecialFolders dirs = new SpecialFolders();
			// Folder bitmap bits: 1 Documents, 2 Desktop, 4 Pictures, 8 Videos, 16 (0x10) Music. A
			// folder that cannot be resolved is skipped.
			if ((this.credentials.getFolderBitmap() & 1) == 1 && dirs.locateFolder(SpecialFolders.FolderType.DOCUMENTS) != null) {
				includedFolders.add(dirs.locateFolder(SpecialFolders.FolderType.DOCUMENTS));
			}
			if ((this.credentials.getFolderBitmap() & 2) == 2 && dirs.locateFolder(SpecialFolders.FolderType.DESKTOP) != null) {
				includedFolders.add(dirs.locateFolder(SpecialFolders.FolderType.DESKTOP));
			}
			if ((this.credentials.getFolderBitmap() & 4) == 4 && dirs.locateFolder(SpecialFolders.FolderType.PICTURES) != null) {
				includedFolders.add(dirs.locateFolder(SpecialFolders.FolderType.PICTURES));
			}
			if ((this.credentials.getFolderBitmap() & 0x10) == 16 && dirs.locateFolder(SpecialFolders.FolderType.MUSIC) != null) {
				includedFolders.add(dirs.locateFolder(SpecialFolders.FolderType.MUSIC));
			}
			if ((this.credentials.getFolderBitmap() & 8) == 8 && dirs.locateFolder(SpecialFolders.FolderType.VIDEOS) != null) {
				includedFolders.add(dirs.locateFolder(SpecialFolders.FolderType.VIDEOS));
			}
		
			addProfile(credentials, includedFolders);
		} else {
			// perhaps the user added some more folders
			for (FolderEntry folderEntry: folders) {
				if (folderEntry.kind <= 1) {
					File folder = new File(folderEntry.path);
					aProfile.addIncludedFolder(folder);
					BackupJob added = aProfile.findIncludedForPath(folder.getAbsolutePath());
					if (added != null && folderEntry.path.equals(added.getPath())) {
						added.setSelectionFilter("^~|^*.tmp|^.DS_Store|^thumbs.db|^desktop.ini|^syncriboxhf.ico");
					}
				}
			}
			
			// perhaps the user removed some folders. 
			List<BackupJob> includedObjects = aProfile.getIncludedObjects();
			List<BackupJob> removed = new ArrayList<BackupJob>();
			// An included folder is kept only if its local path exactly equals the path of some
			// selected entry. Removals are done after the scan so the list is not changed while it
			// is being iterated.
			for (BackupJob holder: includedObjects) {
				boolean found = false;;
				for (FolderEntry folderEntry: folders) {
					if (folderEntry.path.equals(holder.getPath())) {
						found = true;
					}
				}
				if (!found) {
					removed.add(holder);
				}
			}
			for (BackupJob holder: removed) {
				includedObjects.remove(holder);
			}
			
			// Credential fields are copied only when they differ. The profile is saved once
			// afterwards.
			if (!aProfile.getUserEmail().equals(this.credentials.getUid())) {
				aProfile.setUserEmail(this.credentials.getUid());
			}
			
			if (!aProfile.getWorkingPassword().equals(this.credentials.getPwd())) {
				aProfile.setPassword(this.credentials.getPwd());
			}
			
			if (!aProfile.getServerUrl().equals(this.credentials.getServerUrl())) {
				aProfile.setServerUrl(this.credentials.getServerUrl());
			}

			aProfile.save(false);
			profile = aProfile;
		}
	}
	
	/**
	 * @param topLevelFolderForSelectedFolder - the top level folder that had been added to backup
	 * @param selectedFileOrFolder - the file/folder to run backup on. Null to run a full backup
	 * @param recursive
	 */
	public final void runBackup(File topLevelFolderForSelectedFolder, File selectedFileOrFolder, boolean recursive) {
		// paused stays true for the whole backup, and finally clears it even when pausing or
		// adding watches throws.
		paused = true;
		try {
			// The directory watcher is paused for the backup. Afterwards the profile's folders are
			// added again from the current profile, so folders added during the backup are watched
			// too.
			DirectoryWatcher.getInstance().stopWatching();
			runBackupFor(profile, selectedFileOrFolder, topLevelFolderForSelectedFolder, recursive);
			List<BackupJob> includedList = profile.getNonExcludedIncluded();
			
			List<Path> updatedWatchList = new ArrayList<Path>();
			for (BackupJob includedObject: includedList) {
				updatedWatchList.add(new File(includedObject.getPath()).toPath());
			}
			
			// resume reacting to file events before the folders are added to the watcher again
			paused = false;
			
			DirectoryWatcher.getInstance().watchFolders(updatedWatchList);
		} catch (Throwable e) {
			Logger.log(Logger.ERROR, this, "Unable to pause dirWatcher and run backup. Error: "+ e.getMessage());
		} finally {
			paused = false;
		}
	}
	
	/**
	 * calling this method will force a full backup to run on the next check
	 */
	public final void resetLastBackupTime() {
		lastFullBackupTime = 0;
	}
	
	/**
	 * Checks for new shared projects and runs the daily full backup when it is due
	 */
	private synchronized void runScheduledBackups() {
		// While a full backup is running, the shared-project check time is still moved forward, so
		// the server fetch is put off for another two minutes rather than run right after the
		// backup.
		if (backupRunning) {
			lastSharedCheckTime = System.currentTimeMillis();
			return;
		}
		
		// we only want to fetch every 2 minutes
		if (lastSharedCheckTime < (System.currentTimeMillis() - (120*1000))) {
			if (profile != null) {
				try {
					// check if there are any shared projects that have been added 
					List<SharedProject> freshProjects = new FileListFetcher().fetchSharedFolders(profile.getServerHost(), profile.getUserEmail(), profile.getWorkingPassword());
					if (sharedProjects == null) {
						sharedProjects = freshProjects;
					} else {
						// If both lists have the same size, projects are compared by ID. A changed
						// size is treated as a new project either way, so a removed project also
						// triggers a full backup.
						if (sharedProjects.size() == freshProjects.size()) {
							for (SharedProject freshProject: freshProjects) {
								boolean found = false;
								for (SharedProject existingProj: sharedProjects) {
									if (existingProj.getProjectId().equals(freshProject.getProjectId())) {
										found = true;
									}
								}
								if (!found) {
									lastFullBackupTime = 0;
									Logger.log(Logger.INFO, "SyncriBoxExecutor", "A new shared project discovered. Will run a full backup");
									sharedProjects = freshProjects;
									break;
								}
							}
						} else {
							Logger.log(Logger.INFO, "SyncriBoxExecutor", "A new shared project discovered. Will run a full backup");
							sharedProjects = freshProjects;
							lastFullBackupTime = 0;
						}
					}		
				} catch (Throwable e) {
					Logger.log(Logger.ERROR, this, "A "+ e.getClass().getName() +" exception raised while trying to fetch modified projects. "+ e.getMessage());
				}
			}
			
			lastSharedCheckTime = System.currentTimeMillis();
		}

		// The full backup runs once every 86400000 ms (one day). Setting lastFullBackupTime to 0
		// anywhere in this class forces it on the next call.
		if (lastFullBackupTime < (System.currentTimeMillis() - 86400000L)) {
			// look for RestartSBox.txt file in the config folder. if found and a restart is requested, exit
			File f = new File(ClientEnvironment.getInstance().getConfigFolder(), "RestartSBox.txt");
			// The process exits only when the restart file exists and a restart has been
			// requested. The check is made just before a daily backup would start.
			if (f.exists() && ServiceRestarter.getInstance().isRestartRequested())
			{
				System.exit(0);
				return;
			}
			// perform a backup with no backup path, which will cause all registered paths to be backed up
			Logger.log(Logger.INFO, this, "Running a full daily backup.");
			// backupRunning keeps runScheduledBackups from starting a second full backup and
			// delays the shared-project fetch until this one ends.
			backupRunning = true;
			runBackup(null, null, true);
			backupRunning = false;
		}

	}
	
	/**
	 * Runs a backup. Changes to the RWP folder of a top level folder are skipped.
	 * 
	 * @param oneProfile	Profile configuration information
	 * @param selectedFileOrFolder The folder (or file) on which to run the backup. If null, entire profile will be backed up.
	 * @param topLevelFolderForSelectedFolder The top level folder with which the selectedFileOrFolder is mapped with
	 */
	private void runBackupFor(ClientProfile oneProfile, File selectedFileOrFolder, File topLevelFolderForSelectedFolder, boolean singleFolderBackupRecursive) {
		// getRwpParam caches the result. If the fetch fails it stays null, and the next call tries
		// again.
		getRwpParam();
		if (rwpParam != null && selectedFileOrFolder != null && oneProfile != null) {
			// A backup whose target is the RWP folder directly under a root folder of the profile
			// is skipped.
			if (selectedFileOrFolder.getName().equals(rwpParam.getFolderName()) && 
					oneProfile.isRootPath(topLevelFolderForSelectedFolder.getAbsolutePath())) {
				return;
			}
		}
		
		BackupRunner backupRunner = new BackupRunner(null);
		
		backupWatcher.showProcessingStatus();
		
		int backupResult = backupRunner.runBackup(oneProfile, selectedFileOrFolder, topLevelFolderForSelectedFolder, singleFolderBackupRecursive);		
		backupWatcher.showIdleStatus();
		
		// if a full backup was run, update the last full backup with time
		if (selectedFileOrFolder == null && topLevelFolderForSelectedFolder == null) {
			if (backupResult != 0) {
				// the backup failed, so lets try to rerun the backup again in a minute
				lastFullBackupTime = (System.currentTimeMillis() - 86400000L) + (1000 * 60);
				Logger.log(Logger.DEBUG, "SyncriBoxExecutor", "Failed to run a full backup, setting the lastFullBackupTime to "+ ClientUtils.formatTime(lastFullBackupTime));
			} else {
				lastFullBackupTime = System.currentTimeMillis();
			}
		}
	}

	/**
	 * @param credentials the credentials to set
	 */
	public final void setCredentials(SyncriBoxCredentials credentials) {
		this.credentials = credentials;
	}

	/** 
	 * Some actions may need to pause the SyncriBoxWatcher thread temporarily
	 */
	public final void pauseWatching() {
		try {
			// stop the queue thread and stop picking up any files
			this.stopped = true;
			DirectoryWatcher.getInstance().stopWatching();
		} catch (IOException e) {
			Logger.log(Logger.ERROR, this, e.getMessage());
		}
	}

	/**
	 * sets the profile credentials to match the given credentials, unless they equal the current ones
	 * @param uiCredentials
	 */
	public final void updateProfileCredentials(SyncriBoxCredentials uiCredentials) {
		// The update is skipped only when both credential sets are present and equal.
		if (credentials != null && uiCredentials != null) {
			if (credentials.equals(uiCredentials)) {
				return;
			}
		}
		
		ClientProfile profile = this.profile;
		
		profile.setServerUrl(uiCredentials.getServerUrl());
		profile.setUserEmail(uiCredentials.getUid());
		profile.setPassword(uiCredentials.getPwd());
	}
	
}
