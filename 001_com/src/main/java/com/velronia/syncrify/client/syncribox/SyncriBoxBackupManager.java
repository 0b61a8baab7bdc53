package com.velronia.syncrify.client.syncribox;
import network.FileNameUtil;
import app.build.ServerConfig;

import com.velronia.syncrify.api.SyncriBoxCredentials;
import com.velronia.syncrify.client.ArtifactFetcher;
import com.velronia.syncrify.client.BackupJob;
import com.velronia.syncrify.client.ClientProfile;
import com.velronia.syncrify.client.BackupRunner2;
import com.velronia.syncrify.client.RestartChecker;
import com.velronia.syncrify.client.ServerClient;

import com.velronia.syncrify.support2.Branding;
import app.files.DirectoryWatcher;
import app.files.FileOperations;
import app.files.FileWatchListener;
import app.files.FolderLocations;
import com.velronia.crypto.FileUtils;
import app.sysutil.PathChangeChecker;
import util.Tokenizer;
import app.util.OsUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import org.w3c.dom.NodeList;

import app.xml.XmlReader;
import logging.Logger;

/**
 * The main handler for SyncriBox
 * <li>Watch for changes in the specified SyncriBox folders
 * <li>Identify changes
 * <li>Trigger backup upon changes
 * <li>Poll the server for artifacts and back up the folders they refer to
 */
public final class SyncriBoxBackupManager implements FileWatchListener
{
    /**
     * Contains a list of folders/files/paths that were modified on the local disk.
     * The idea is to watch these paths on the local system till a backup runs
     */
    private Hashtable<Path, WatchedFile> watchedFiles = new Hashtable<>();

    /**
     * Receives server config, backup start/finish notices and the encryption key; start() and
     * runBackupFor() dereference it without a null check, so it must be set for those paths.
     */
    private Plugin backupWatcher;

    /**
     * Read by the queue thread on every 10 second pass; once true that thread returns, and only a
     * new start() launches another.
     */
    private boolean paused = false;				// true if taking an explicit pause
    /**
     * Set by runBackup(); while true the artifact loop skips its fetch and onFileEvent drops new
     * events instead of queueing them.
     */
    private boolean backupRunning = false;			// true if a backup is already running
    /**
     * Guards runDailyBackupIfDue() so the queue thread and the artifact loop, which both call it,
     * do not start overlapping full backups.
     */
    private boolean dailyBackupRunning = false;

    private ClientProfile activeProfile;
    private SyncriBoxCredentials credentials;
    /**
     * Highest artifact id seen so far, sent with each fetch; it only grows, except when the server
     * reports a lower LastId.
     */
    private long lastArtifactId = 0;
    /**
     * Zero makes the next due check pass at once, so a full backup runs soon after start.
     */
    private long lastFullBackupTime = 0L;


    /**
     * Returns null when the stored profile is not valid, and callers treat null as "no profile
     * yet".
     */
    public static ClientProfile loadProfile(String userId) {
        // Load the profile based upon the user id
        ClientProfile profile;
        if (!(profile = ClientProfile.forUser(userId, false)).isValid()) {
            return null;
        }
        return profile;
    }

    public SyncriBoxBackupManager(Plugin backupWatcher) {
        this.backupWatcher = backupWatcher;
    }

    /**
     * Builds and saves a fresh profile from the server configuration; if the configuration cannot
     * be fetched, nothing is saved and the caller is not told.
     */
    private void createProfile(final SyncriBoxCredentials credentials, final List<File> folderList) {
        // Fetch the server configuration so that the client can be configured accordingly
        ServerConfig conf;
        if ((conf = new ServerClient().fetchConfig(credentials)) == null) {
            Logger.log(40000, this, "Unable to add profile for SyncriBox. Server configuration parameters is invalid.");
            return;
        }

        if (backupWatcher != null)
            backupWatcher.applyServerConfig(conf);

        // creating a brand new profile
        final ClientProfile aProfile;
        (aProfile = ClientProfile.forUser(credentials.getUid(), true)).setServerUrl(credentials.getServerUrl());
        aProfile.setUserEmail(credentials.getUid());
        aProfile.setPassword(credentials.getPwd());
        // Fixed defaults for new SyncriBox profiles: mode 1, encryption on, compression level 1
        // and three kept versions.
        aProfile.setBackupType(1);
        aProfile.setCompressFiles(true);
        aProfile.setCreator(System.getProperty("user.name"));
        aProfile.setDeleteFromServer(true);
        aProfile.setDirection(1);
        // The encryption password comes from the server, so every client of the account shares the
        // same key.
        aProfile.setEncryptionKey(conf.getEncryptionKey());

        // Form a new folder structure
        if (folderList.size() > 0) {
            List<BackupJob> includedObjects = new ArrayList<>();

            for (final File oneFolder : folderList) {
                BackupJob oneHolder;
                (oneHolder = new BackupJob()).setServerPath(ClientProfile.uniqueServerPath(oneFolder, includedObjects));
                oneHolder.setPath(oneFolder.getAbsolutePath());
                // Keeps temp files and the icon and desktop.ini that getHomeFolder() writes out of
                // the backup.
                oneHolder.setSelectionFilter("^~|^*.tmp|^.DS_Store|^thumbs.db|^desktop.ini|^syncriboxhf.ico");
                includedObjects.add(oneHolder);
            }

            aProfile.setIncludedObjects(includedObjects);
        }

        aProfile.setSchedulingType(3);
        // When the server has delta transfer disabled, a threshold of 0 is passed; otherwise
        // 10000000 is used.
        aProfile.setVersionsToKeep(conf.isVersioningEnabled() ? 10000000 : 0);
        aProfile.save(false);
    }

    /**
     * Never returns. Each pass sleeps 60 seconds, then fetches artifacts and backs up the folders
     * they name.
     */
    protected final void runArtifactLoop() {

        // Keep running in an infinite loop
        // poll the server for artifacts
        // and run a backup on the folders they refer to

        while (true) {
            // Taken before the sleep, so a gap over 120 seconds means the process was suspended
            // rather than just slow.
            long loopStart = System.currentTimeMillis();
            // sleep for 60 seconds
            FileUtils.sleep(60000);

            // If the loop took significantly more than 60 seconds, let's consider that the machine went to sleep and just woke up
            // In this case, we should run the daily backup
            if (System.currentTimeMillis() - loopStart > 120000L) {    // loop took over 120 seconds
                // Pushing the time back 86401000 ms (one day and one second) makes the 86400000 ms
                // due check in runDailyBackupIfDue() pass.
                lastFullBackupTime = System.currentTimeMillis() - 86401000L;    // back it by 1 day and 1 second
                Logger.log(10000, "SyncriBoxExecutor", "Running a full backup. Looks like machine woke up from sleep");
                runDailyBackupIfDue();
            }
            // The fetch is skipped without advancing lastArtifactId, so the same artifacts come
            // back on a later pass.
            if (backupRunning) {
                Logger.log(10000, "SyncriBoxExecutor", "Skipping artifact fetching. Backup is in progress.");
                continue;
            }

            try {
                // There can be multiple artifacts for a user.
                // The highest artifact ID seen so far is sent with the next request.
                // A LastId lower than that implies the server was re-started


                final int profileId = ArtifactFetcher.getInstance().getProfileId(activeProfile);

                final ServerClient serverClient = new ServerClient();
                Logger.log(10000, "SyncriBoxExecutor", "Fetching artifact");

                final String response = serverClient.fetchSyncBoxChanges(
                        activeProfile.getServerUrlForHost(profileId),
                        activeProfile.getUserEmail(),    // user ID
                        activeProfile.getWorkingPassword(),	// password
                        lastArtifactId);    // last known ArtifactId

                if (Logger.isEnabled("SyncriBoxExecutor")) {
                    Logger.log(10000, "SyncriBoxExecutor", "Artifact: " + response);
                }

                final XmlReader xml;
                int statCode;
                // StatCode -2 means the login was rejected and 1 means success; any other code is
                // ignored. A missing or non-numeric value throws and is logged below.
                if ((statCode = Integer.parseInt((xml = new XmlReader(response)).readPath("/SyncriBox/StatCode"))) == -2) { // Invalid auth
                    Logger.log(40000, this, "Authentication failed. Ensure userid/password is correct.");
                } else if (statCode == 1) {

                    long lastId;
                    // A LastId lower than the one sent means the server lost its counter.
                    // Resetting lets the ids that follow be accepted instead of looking old.
                    if ((lastId = Long.parseLong(xml.readPath("/SyncriBox/LastId"))) >= 0L && lastId < lastArtifactId) {    // Server restarted
                        lastArtifactId = lastId;
                        Logger.log(20000, this, "Detected a server restart. Resetting last ID.");
                    }

                    final NodeList artifacts;

                    // Usually the server sends back multiple artifacts, most of which refer to the same folder.
                    // We cannot run the same file list multiple times.
                    // We must gather all the folder names to be backed up, and run the syncfiles just once

                    final HashSet<String> folderNames = new HashSet<>();

                    // Pass one gathers unique folders from the artifacts. A set is used because
                    // many artifacts name the same folder, and that folder should be backed up
                    // only once.
                    for (int i = 0, n = (artifacts = xml.selectNodes("/SyncriBox/SyncriBoxArtfacts/SyncriBoxArtifact")).getLength(); i < n; i++) {
                        final long artifactId = Long.parseLong(xml.readChildText(artifacts.item(i), "Id"));                    // potentially large integer
                        final String serverPath = xml.readChildText(artifacts.item(i), "ServerPath");        // ex: SyncriBox/laptop001/F1/F2/F3/F4/F5
                        final String deeperFolderName = xml.readChildText(artifacts.item(i), "DeeperFolderName");

                        // Ids are taken even if this pass's backups later fail, so those artifacts
                        // are not fetched again.
                        if (artifactId > lastArtifactId) {
                            lastArtifactId = artifactId;
                        }

                        // Server path ex: "SyncriBox/laptop001/F1/"
                        // Deeper folder name is relative to the server path (ex: F2/F3)
                        // Local folder path therefore is [profile.localPath]/[deeperFolderName] (ex: [home]/syncribox/F2/F3)

                        final BackupJob folder = activeProfile.findIncludedByServerPath(serverPath);
                        // Packs top-level folder and target folder into one "top|target" key so
                        // the HashSet removes duplicate pairs. This assumes neither path contains
                        // "|". If no folder matches serverPath, the null folder throws and the
                        // rest of this response is dropped.
                        final String entry = folder.getPath() + "|" + folder.resolveFile(deeperFolderName).getAbsolutePath();

                        // Only gather the list
                        folderNames.add(entry);

                        Logger.log(10000, "SyncriBoxExecutor", "Adding: " + entry + " for backup");
                    }

                    // now run the backup on the unique of files names
                    for(String entry : folderNames) {
                        // Splits the key back into the top-level folder (0) and the folder to back
                        // up (1).
                        final Tokenizer pathPair = new Tokenizer(entry, "|");
                        Logger.log(10000, "SyncriBoxExecutor", "Running backup on: " + pathPair.get(0) + ", path: " + pathPair.get(1));
                        runBackup(new File(pathPair.get(0)), new File(pathPair.get(1)), false);
                    }
                }
            } catch (Exception e) {
                Logger.log(40000, this, "Unable to fetch SyncriBox artifacts. " + e.getMessage());
            }
        }
    }

    /**
     * Used for diagnostics only. The Hashtable enumeration does not fail when the table changes
     * during the walk, but an entry removed in the meantime gives a null event here.
     */
    public final String getWatchedFilesSummary() {
        final Enumeration<Path> keys = watchedFiles.keys();

        final StringBuffer buffer = new StringBuffer();

        while (keys.hasMoreElements()) {
            Path onePath = keys.nextElement();
            WatchedFile aEvent = watchedFiles.get(onePath);

            buffer.append(onePath.toString()).append(" - ").append(aEvent.toString()).append(FileUtils.lineSeparator);
        }
        return buffer.toString();
    }

    /**
     * Returns 1 when no valid profile exists for the current credentials, otherwise 0 after
     * starting the "clientWatcher" and "serverWatcher" threads. Credentials must be set first.
     * Each call starts new threads, so a second call runs two artifact loops.
     */
    public final int start() {
        activeProfile = loadProfile(credentials.getUid());
        if (activeProfile == null) {
            return 1;               // cannot backup
        }

        // Ensure that the password in the profile matches the encryption password from the server
        if (!backupWatcher.matchesEncryptionKey(activeProfile.getEncryptionKey())) {
            Logger.log(30000, this, "Encryption password does not match with server's key");

            // update the password with the server's key
            activeProfile.setEncryptionPassword(backupWatcher.getEncryptionKey());
            activeProfile.save(false);    
        }

        paused = false;

        // Keep track of all local files that have changed on disk
        // When a backup is run, the directory watcher is stopped and resumed once the backup completes

        try {
            DirectoryWatcher.getInstance().addListener(this);
            for (BackupJob folder : activeProfile.getIncludedObjects()) {
                File file;
                // Folders that are missing or are plain files are skipped, not created, so they
                // are not watched until a later resume.
                if ((file = new File(folder.getPath())).exists() && file.isDirectory()) {
                    try {
                        DirectoryWatcher.getInstance().watch(file.toPath());
                    } catch (Exception e) {
                        Logger.log(40000, this, "Unable to add " + file.getAbsolutePath() + " to watch list. " + e.getMessage());
                    }
                }
            }
        } catch (Throwable e) {
            Logger.log(40000, this, "Unable to start watching folders: " + e.getMessage());
        }

        // Process the queue of watched files every 10 seconds

        final Runnable task = new Runnable() {
            @Override
            public final void run() {
                SyncriBoxBackupManager backupManager = SyncriBoxBackupManager.this;
                while(true) {
                    try {
                        // An interrupt ends the thread quietly. Nothing here restarts it.
                        Thread.sleep(10000);    // 10 seconds
                    } catch (InterruptedException e) {
                        return;
                    }

                    // Both pausing and a missing profile end this thread for good.
                    if(backupManager.paused || backupManager.activeProfile == null) {
                        // Paused, stop the thread
                        return;
                    }

                    try {
                        /**
                         * Run the daily full backup if it is due
                         */
                        backupManager.runDailyBackupIfDue();

                        SyncriBoxBackupManager _singleton = backupManager;

                        if (Logger.isEnabled("SyncriBoxExecutor") && _singleton.watchedFiles.size() > 0) {
                            Logger.log(10000, "SyncriBoxExecutor", "--------------- RUNNING QUEUE BACKUP [Start] ---------------");
                            Logger.log(10000, "SyncriBoxExecutor", "Printing existing watched files. Total: " + _singleton.watchedFiles.size());

                            Enumeration enumeration = _singleton.watchedFiles.keys();
                            int numFiles = _singleton.watchedFiles.size();
                            int item = 1;

                            while (enumeration.hasMoreElements()) {
                                Path path = (Path) enumeration.nextElement();
                                WatchedFile watchedFile = _singleton.watchedFiles.get(path);

                                if (Logger.isEnabled("SyncriBoxExecutor")) {
                                    Logger.log(10000, "SyncriBoxExecutor", "Path (" + item + " of " + numFiles + ") : [" + path + "] - " + watchedFile.toString());
                                }
                                item++;
                            }
                            Logger.log(10000, "SyncriBoxExecutor", "--------------- RUNNING QUEUE BACKUP [End] ---------------");
                        }


                        // Now iterate through the table to identify which items have been added after a set time and related business rules
                        Enumeration enumeration = _singleton.watchedFiles.keys();

                        List<Path> pathsToRemove = new ArrayList<>();

                        while (enumeration.hasMoreElements()) {
                            Path path = (Path) enumeration.nextElement();
                            WatchedFile watchedFile = _singleton.watchedFiles.get(path);

                            // Only queued entries with an event newer than their last run are
                            // acted on, so a completed entry waits for a fresh event.
                            if (watchedFile.lastRunTime < watchedFile.lastEventTime && watchedFile.state == WatchState.wsQueued) {

                                boolean okToRun = false;
                                if (watchedFile.eventType == FileWatchListener.FileEventType.FILE_DELETED) {
                                    // run a delete only if the path was not modified during the last 60 seconds
                                    if (path.toFile().lastModified() < System.currentTimeMillis() - (1000 * 60)) {
                                        okToRun = true;
                                    }
                                    Logger.log(10000, "SyncriBoxExecutor", "Running a delete on  " + path);
                                }

                                // This is an if, not an else-if, so a FILE_DELETED entry also
                                // takes the else branch below and can be set to run by the change
                                // check as well.
                                if (watchedFile.eventType == FileWatchListener.FileEventType.FILE_CREATE) {
                                    // wait a minute for the file settles down
                                    if (watchedFile.lastEventTime < System.currentTimeMillis() - (1000 * 60)) {
                                        okToRun = true;
                                        Logger.log(10000, "SyncriBoxExecutor", "Running a new file  " + path);
                                    } else {
                                        Logger.log(10000, "SyncriBoxExecutor", "Skipping a new file  " + path + ". Will wait a minute for it to settle");
                                    }
                                } else {
                                    // Run test to check if anything changed w.r.t this file or folder within sub-folders
                                    if (new PathChangeChecker().hasChanged(path)) {
                                        okToRun = true;
                                        Logger.log(10000, "SyncriBoxExecutor", "Running " + watchedFile.eventType + " on " + path);
                                    }
                                }

                                if (okToRun) {
                                    // While the state is wsRunning, onFileEvent leaves this entry
                                    // alone. Events for it during the backup are dropped, not
                                    // merged.
                                    watchedFile.state = WatchState.wsRunning;

                                    File file = path.toFile();
                                    BackupJob topLevelFolderForSelectedFolder;
                                    if ((topLevelFolderForSelectedFolder = _singleton.activeProfile.findIncludedForPath(file.getAbsolutePath())) == null) {
                                        Logger.log(40000, _singleton, "Unable to find the top level folder for " + file);
                                    } else {
                                        if (file.exists()) {
                                            // File or a folder
                                            _singleton.runBackupFor(_singleton.activeProfile, file, new File(topLevelFolderForSelectedFolder.getPath()), false);
                                        } else {
                                            // Either a file or a folder got deleted
                                            // Run the backup on the parent folder instead
                                            if (file.getParentFile() != null) {
                                                _singleton.runBackupFor(_singleton.activeProfile, file.getParentFile(), new File(topLevelFolderForSelectedFolder.getPath()), false);
                                            }
                                        }
                                    }
                                    watchedFile.lastRunTime = System.currentTimeMillis();
                                    watchedFile.state = WatchState.wsCompleted;
                                }
                            }

                            // Entries for paths that are gone, or with no event for 5 minutes
                            // (300000 ms), are dropped even if still queued. A later event adds
                            // them again as new.
                            if (!path.toFile().exists() || watchedFile.lastEventTime < System.currentTimeMillis() - (1000 * 60 * 5)) {    // After 5 minutes
                                // Remove the file from the watch list
                                pathsToRemove.add(path);
                            }
                        }

                        // Removal comes after the walk so entries are not taken out of the table
                        // while its keys are still being read.
                        for (Path path : pathsToRemove) {
                            _singleton.watchedFiles.remove(path);
                        }

                    } catch (Throwable e) {
                        Logger.log(40000, backupManager, "Ran into error in SyncriBox execution thread. " + e.getMessage());
                    }
                }
            }
        };

        Thread clientWatcherThread;
        (clientWatcherThread = new Thread(task)).setName(("clientWatcher"));
        clientWatcherThread.start();

        // start the artifact loop
        // check for server changes
        final Runnable serverTask = new Runnable() {
            @Override
            public final void run() {
                try {
                    runArtifactLoop();
                } catch (Throwable e) {
                    Logger.log(50000, this, "Watcher thread died unexpected. " + e.getMessage(), e);
                }
            }
        };
        Thread t;
        (t = new Thread(serverTask)).setName("serverWatcher");
        t.start();

        return 0;
    }

    /**
     * Keep track of all file changes on the local disk
     * @param thePath Path associated with the file
     * @param eventType kind of change
     */
    @Override
    public final void onFileEvent(Path thePath, final FileWatchListener.FileEventType eventType) {
        // Events that arrive before start() has loaded a profile are lost.
        if (activeProfile == null) {
            Logger.log(30000, this, "Active Profile is null in. Cannot add file.");
            return;
        }

        File file;

        // Directories, names starting with "~" and ".tmp" files are ignored; only file events are
        // queued.
        if(thePath == null || (file = thePath.toFile()).isDirectory() || file.getName().startsWith("~") || file.getName().toLowerCase().endsWith(".tmp")) {
            // ignore directories, temp files
        } else {
            // Events during any backup are dropped, not queued. Changes made while a backup runs
            // are only caught by a later event or a full backup.
            if (backupRunning) {
                // A backup has started, don't bother what's changed.
                Logger.log(20000, this, "Ignoring file save events while paused");
            } else {
                WatchedFile watchedFile;

                if ((watchedFile = watchedFiles.get(thePath)) == null) {
                    // A new file, add it to the table for the first time
                    watchedFile = new WatchedFile(eventType, true);
                    watchedFile.state = WatchState.wsQueued;

                    WatchedFile old;
                    // The get and put are separate steps, so another thread may have added the
                    // path in between; the old state is only logged.
                    if ((old = watchedFiles.put(thePath, watchedFile)) == null) {
                        Logger.log(10000, "SyncriBoxExecutor", "Adding " + thePath.toString() + " to watched files.");
                    } else {
                        Logger.log(10000, "SyncriBoxExecutor", "Adding " + thePath.toString() + " to watched files. Previous state: " + old.state);
                    }
                } else {

                    if (watchedFile.state == WatchState.wsRunning) {
                        Logger.log(10000, "SyncriBoxExecutor", "A backup is already running for " + thePath.toString() + ". Will NOT modify any data for this file.");
                        return;
                    }

                    // like everything happened over again
                    // just updated for the last time
                    watchedFile.lastEventTime = System.currentTimeMillis();
                    watchedFile.eventType = eventType;

                    if (watchedFile.state == WatchState.wsCompleted || watchedFile.state == WatchState.wsNeverWatched) {
                        watchedFile.state = WatchState.wsQueued;
                    }
                }
            }
        }
    }

    public final ClientProfile getActiveProfile() {return activeProfile;}

    /**
     * Get the home folder that represents the SyncriBox
     * If no name is given, the folder name is taken from the "syncribox.folder.name" setting
     * @return the home folder
     */
    public static File getHomeFolder(String boxName) {
        if(boxName == null || boxName.isEmpty()) {
            boxName = Branding.getInstance().getProperties().getProperty("syncribox.folder.name", "SyncriBox");
        }

        File homeFolder;
        // Under syncribox.root (default: the user's home), named by syncribox.home (default:
        // boxName). The icon setup below runs only when this call actually created the folder.
        if(!(homeFolder = new File(
                System.getProperty("syncribox.root", System.getProperty("user.home")),
                System.getProperty("syncribox.home", boxName))
        ).exists() &&
                homeFolder.mkdirs()) {
            // The folder was just created.
            // On Windows, give it a custom icon and hide the helper files

            if (OsUtils.isWindows()) {

                final File dir, icon;
                final String newline;
                try {
                    final StringBuffer buffer = new StringBuffer();

                    dir = homeFolder;
                    byte[] bytes = new ServerClient().loadImageBytes("images/syncriBoxIcon.gif");
                    FileUtils.writeBytes(icon = new File(dir, "syncriboxhf.ico"), bytes);

                    // form the desktop.ini file
                    FileOperations fileOperations = FileNameUtil.getFileOperations();
                    fileOperations.markAsSystem(dir);

                    // desktop.ini uses Windows line endings.
                    newline =  "\r\n";

                    buffer.append("[.ShellClassInfo]").append(newline);
                    buffer.append("IconFile=syncriboxhf.ico").append(newline);
                    buffer.append("IconIndex=0").append(newline);
                    buffer.append("InfoTip=Private cloud folder for ").append(Branding.getInstance().getProductName("SyncriBox")).append(newline);

                    // recreate the desktop.ini
                    FileUtils.writeText(new File(dir, "desktop.ini"), buffer.toString());

                    fileOperations.hide(new File(dir, "desktop.ini"));
                    fileOperations.hide(icon);

                } catch (IOException e) {
                    Logger.log(40000, "SyncriBoxExecutor", "Unable to set hidden attr for SyncriBoxHF.ico");
                }
            }
        }
        return homeFolder;
    }

    /**
     * Also stores the credentials for later start() calls. With no valid profile, a new one is
     * built from the list plus the folders chosen by the bitmap. With a valid profile, that
     * profile is made to match the list exactly.
     */
    public final void updateFolders(final List<String> updatedFolders, final SyncriBoxCredentials credentials) {

        this.credentials = credentials;

        final ClientProfile profile;
        if((profile = loadProfile(this.credentials.getUid())) == null) {
            // form a list of folders
            // and create a profile

            List<File> folders = new ArrayList<>();
            for(String oneFolder : updatedFolders) {
                final File aFolder = new File(oneFolder);
                folders.add(aFolder);
            }

            // add the standard folders selected in the folder bitmap
            FolderLocations folderLocations = new FolderLocations();
            // Bits 1, 2, 4, 16 and 8 each add one standard folder, but only where it resolves on
            // this machine. Bit 16 is checked before bit 8, so it comes first in the list.
            if ((this.credentials.getFolderBitmap() & 1) == 1 && folderLocations.getFolder(FolderLocations.FolderType.BIT_1) != null) {
                folders.add(folderLocations.getFolder(FolderLocations.FolderType.BIT_1));
            }
            if ((this.credentials.getFolderBitmap() & 2) == 2 && folderLocations.getFolder(FolderLocations.FolderType.BIT_2) != null) {
                folders.add(folderLocations.getFolder(FolderLocations.FolderType.BIT_2));
            }
            if ((this.credentials.getFolderBitmap() & 4) == 4 && folderLocations.getFolder(FolderLocations.FolderType.BIT_4) != null) {
                folders.add(folderLocations.getFolder(FolderLocations.FolderType.BIT_4));
            }
            if ((this.credentials.getFolderBitmap() & 16) == 16 && folderLocations.getFolder(FolderLocations.FolderType.BIT_16) != null) {
                folders.add(folderLocations.getFolder(FolderLocations.FolderType.BIT_16));
            }
            if ((this.credentials.getFolderBitmap() & 8) == 8 && folderLocations.getFolder(FolderLocations.FolderType.BIT_8) != null) {
                folders.add(folderLocations.getFolder(FolderLocations.FolderType.BIT_8));
            }

            // This path does not set activeProfile; start() loads the saved profile later.
            createProfile(this.credentials, folders);
        } else {
            // add the new top level folders to the profile
            for (final String oneNewTopLevelFolder : updatedFolders) {
                final File folder = new File(oneNewTopLevelFolder);
                profile.addIncludedFolder(folder);
            }

            // Are there any folders that don't appear in this list and yet in the profile?
            List<BackupJob> existingFolderList = profile.getIncludedObjects();
            List<BackupJob> toRemove = new ArrayList<>();

            for (BackupJob oneExisting : existingFolderList) {
                // Exact string match against the given paths, so the same folder written another
                // way (case, trailing separator) is removed.
                if (!updatedFolders.contains(oneExisting.getPath())) {
                    toRemove.add(oneExisting);
                }
            }

            // Remove them from the profile
            for (BackupJob candidate : toRemove) {
                // Removes from the list getFolders() returned, relying on it being the profile's
                // own list so that save() keeps the change.
                existingFolderList.remove(candidate);
            }

            if(!profile.getUserEmail().equals(credentials.getUid())) {
                profile.setUserEmail(credentials.getUid());
            }

            if(!profile.getWorkingPassword().equals(credentials.getPwd())) {
                profile.setPassword(credentials.getPwd());
            }

            if(!profile.getServerUrl().equals(credentials.getServerUrl())) {
                profile.setServerUrl(credentials.getServerUrl());
            }

            profile.save(false);
            activeProfile = profile;
        }
    }

    /**
     * Nulls for both files mean a full backup of the profile. backupRunning stays true for the
     * whole run and is always cleared in finally.
     */
    public final void runBackup(File topLevelFolderForSelectedFolder, File selectedFileOrFolder, boolean singleFolderBackupRecursive) {
        backupRunning = true;

        try {
            /**
             * Pause the directory watcher while the backup runs
             */
            DirectoryWatcher.getInstance().stop();

            runBackupFor(activeProfile, selectedFileOrFolder, topLevelFolderForSelectedFolder, singleFolderBackupRecursive);

            final List<BackupJob> includedList = activeProfile.getIncludedObjects();

            List<Path> sList = new ArrayList<>();
            for(BackupJob oneHolder : includedList) {
                sList.add(new File(oneHolder.getPath()).toPath());
            }

            // Cleared before resume so that events arriving right after the watcher restarts are
            // queued, not dropped. If an error is thrown, the watcher stays stopped.
            backupRunning = false;
            DirectoryWatcher.getInstance().resume(sList);
        } catch (Throwable e) {
            Logger.log(40000, this, "Unable to pause dirWatcher and run backup. Error: " + e.getMessage());
        } finally {
            backupRunning = false;
        }
    }

    public final void resetLastBackupTime() {
        lastFullBackupTime = 0L;  // this will force a full backup later
    }

    enum WatchState {

        wsNeverWatched,
        wsQueued,
        wsRunning,
        wsCompleted
    }

    private synchronized void runDailyBackupIfDue() {
        // run the daily full backup
        if(dailyBackupRunning) return;
        // Due once lastFullBackupTime is over 86400000 ms (24 h) old.
        if(lastFullBackupTime < System.currentTimeMillis()  - 86400000L) {
            // check if the user requested a restart
            File restartIndicatorFile;
            // A restart request is honoured only at a full-backup point, and only when
            // RestartChecker allows it. Otherwise the full backup still runs and the file is left
            // in place.
            if ((restartIndicatorFile = new File(ClientEnvironment.getInstance().getConfigFolder(), "RestartSBox.txt")).exists()) {
                if(RestartChecker.getInstance().isRestartAllowed()) {
                    // exit the VM
                    System.exit(0);
                    return;
                }
            }

            // Run the backups
            Logger.log(20000, this, "Running a full daily backup.");
            dailyBackupRunning = true;
            runBackup(null, null, true);
            // Not in a finally, but runBackup() catches every Throwable, so the flag is cleared.
            dailyBackupRunning = false;
        }
    }

    /**
     * One entry per changed file path in watchedFiles. Its state goes wsQueued, then wsRunning,
     * then wsCompleted, and back to wsQueued on a new event.
     */
    final class WatchedFile
    {
        FileEventType eventType;
        long lastEventTime = System.currentTimeMillis();
        long lastRunTime;
        WatchState state = WatchState.wsNeverWatched;
        private boolean modifiedOnClient;

        WatchedFile(FileEventType eventType, boolean modifiedOnClient) {
            this.eventType = eventType;
            // The field is always set to true whatever argument is passed.
            this.modifiedOnClient = true;
        }

        @Override
        public final String toString() {
            return "LastEvent: " + FileUtils.formatDateTime(this.lastEventTime) + ", LastRunTime: " + FileUtils.formatDateTime(this.lastRunTime) + ", State: " + this.state + ", type: " + this.eventType + ", modifiedOnClient: " + this.modifiedOnClient;
        }
    }

    private void runBackupFor(ClientProfile oneProfile, File selectedFileOrFolder, File topLevelFolderForSelectedFolder, boolean singleFolderBackupRecursive) {
        
        // Run the backups
        BackupRunner2 runner = new BackupRunner2();

        backupWatcher.backupStarted();
        runner.run(oneProfile, selectedFileOrFolder, topLevelFolderForSelectedFolder, singleFolderBackupRecursive);
        backupWatcher.backupFinished();

        // Now check if a full backup completed
        // If it failed, set the lastFullBackup time so that it won't keep running quickly again and again
        if(selectedFileOrFolder == null && topLevelFolderForSelectedFolder == null) {
            if(runner.hasErrors()) {
                // A full backup with errors
                lastFullBackupTime = (System.currentTimeMillis() - 86400000L) + 60000; // back it by a day minus 1 minute, so that it is not immediately run again, but after a minute
                Logger.log(10000, "SyncriBoxExecutor", "Failed to run a full backup, setting the lastFullBackupTime to " + FileUtils.formatDateTime(lastFullBackupTime));
            } else {
                // No errors
                lastFullBackupTime = System.currentTimeMillis();
            }
        }
    }

    public final void setCredentials(final SyncriBoxCredentials credentials) {
        this.credentials = credentials;
    }

    public final void pauseWatching() {
        try {
            // The flag is only checked after the queue thread's next sleep, so a pass already
            // running finishes first.
            paused = true;	// stops the queue thread
            DirectoryWatcher.getInstance().stop();
        } catch (IOException e) {
            Logger.log(40000, this, e.getMessage());
        }
    }

    public final void updateProfile(final SyncriBoxCredentials credentials) {
        // Changes are made only in memory and not saved. It dereferences activeProfile and the new
        // credentials, so both must be non-null. It does not store the new credentials, so the
        // equality check compares against the old ones.
        if(this.credentials != null && credentials != null && this.credentials.equals(credentials)) {
            return;
        }
        activeProfile.setServerUrl(credentials.getServerUrl());
        activeProfile.setUserEmail(credentials.getUid());
        activeProfile.setPassword(credentials.getPwd());
    }
}
