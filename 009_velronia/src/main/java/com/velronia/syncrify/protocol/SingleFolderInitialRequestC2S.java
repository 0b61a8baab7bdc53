/*
 * Carries one folder's listing between the two ends of a sync job and acts on it on the server. On
 * the sending side, writePayload writes a header of two ints and seven strings, then one FileEntry
 * per child of basePath/relPath, then a terminating entry with size -1 and time 0. readPayload
 * reads back only the header, so process must consume the entries that follow on the same stream.
 * process checks the job and the repository path, lets readClientFileList turn each entry into a
 * FileAction, runs the optional deletion and sync passes, sends the response and then updates the
 * server-side folder cache. The bits in flags and the job's backup options choose which of these
 * steps run.
 */
package com.velronia.syncrify.protocol;

import com.velronia.ajaxfe.netutil.NewCustomerHolder;
import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileCipher;
import com.velronia.commons.util.FileNameFilter;
import com.velronia.commons.util.FilterBuilder;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.cache.DeletedFilesCleaner;
import com.velronia.syncrify.cache.JobDataHolder;
import com.velronia.syncrify.cache.JobRegistry;
import com.velronia.syncrify.cache.ServerSideFolderCache;
import com.velronia.syncrify.cache.VersionManager2;
import com.velronia.syncrify.common.ReportLine;
import com.velronia.syncrify.common.SyncWorker;
import com.velronia.syncrify.contract.SyncManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public final class SingleFolderInitialRequestC2S extends ProtocolMessage {

    private String userId;
    private String basePath; // The base path
    private String relPath; // Relative path of the folder
    private String profileName; // Profile name
    private String serverPath; // Server path of the top level folder

    private String password; // This is not used at the moment
    /**
     * Copied into the job holder by process before the file list is read.
     */
    private int topLevelIndex;
    /**
     * Tested with hasFlag against the three constants declared below; more than one bit may be
     * set, for example 3 asks for both deletion and sync.
     */
    private int flags; // Interpret as a bit-map; 1 - Delete, 2 - Sync, 4 - Cancellation requested (from client 2 server)
    /**
     * Used only by writePayload; null or empty means every child of the folder is listed.
     */
    private String filterSpec; // Filter specification
    /**
     * Reset and counted by writePayload; counts regular files only, never folders or skipped
     * entries.
     */
    private int fileCount;
    private SyncWorker worker = null;
    private boolean completed = false;
    private NewCustomerHolder context = null;

    // Housekeeping
    private List skippedEntries = new ArrayList();
    /**
     * Compared by exact string equality with File.getAbsolutePath(), so entries must use that same
     * form to match.
     */
    private List excludedPaths = new ArrayList(); // Absolute paths to leave out of the file list

    /**
     * The superclass receives the client version and 0L; the payload fields stay unset until
     * readPayload or a caller fills them.
     */
    public SingleFolderInitialRequestC2S(int clientVersion) {
        super(clientVersion, 0L);

    }

    @Override
	public final void process(HttpServletRequest request, InputStream ips, OutputStream ops) throws IOException {
        // A null holder means the job number is unknown or expired; the client gets error code 3
        // and nothing else from the stream is read.
        JobDataHolder sjh = JobRegistry.getInstance().getJobIfNotExpired(jobNumber);
        if (sjh == null) {
            ErrorResponse err = new ErrorResponse(jobNumber, 0L);
            err.setCodeAndMessage(3, "Invalid Job ID");
            err.send(ops);
            return ;
        }

        SyncManager sm = RegexUtil.createSyncManager();
        // The file name only serves to resolve a path inside the user's repository; its parent
        // folder is the target for serverPath, and null means the repository path could not be
        // resolved.
        File destFile = sm.getAbsoluteFile(userId, profileName, serverPath, "testFile.dat");
        if( destFile == null ){
            ErrorResponse err = new ErrorResponse(jobNumber, 0L);
            String redirect = "User respository path on the server is invalid. Refer to server log for details.";

            err.setCodeAndMessage(3, redirect);
            err.send(ops);

            return ;
        }

        sjh.setTopLevelIndex(this.topLevelIndex);
        LoggingFW.log( LoggingFW.DEBUG, "SingleFolderInitialRequestC2S",  "About to read input file list from the client for " + relPath );

        // Debugging aid: pause for two minutes while reading the folder list
        if( LoggingFW.isDebugEnabled("Sleep2MinutesWhileDirListing") ){
            GenericUtils.sleep( 2 * 60000);
        }

        // Consumes every FileEntry up to the terminator; it resets the job's cancelled flag first
        // and sets it again only when the terminator arrives.
        SingleFolderInitialResponse resp = readClientFileList(ips, sjh); // Read input, determine the actions for each file and populate the response object

        LoggingFW.log( LoggingFW.DEBUG, "SingleFolderInitialRequestC2S",  "Input has been read and actions have been determined" );

        // p holds the user id and usr the profile name, passed in that order to the response calls
        // below.
        String p, usr;
        p = userId;
        usr = profileName;

        // If the file list is empty and not running in server-to-client mode, make sure the parent folder exists
        if( resp.getEntries().size() == 0 && !isFlagSet( sjh.getBackupOptions(),  3 )
                && !destFile.getParentFile().exists()
          ){
                // With no entries to act on, nothing else would create the target folder, so it is
                // made here unless the job runs server-to-client.
                destFile.getParentFile().mkdirs();
        }

        // Bit 4 of flags; when set, the deletion pass below is skipped even if bit 1 is set.
        boolean cancel = hasFlag(REQUEST_CANCEL_MODE); // No deletions if client has requested a cancel.
        JobRegistry.getInstance().touchJob(jobNumber);

        // Delete older files only if deletion was requested, the whole file list arrived and the client did not cancel
        if( sjh.isCancelled() && hasFlag(REQUEST_DELETION_MODE) && !isFlagSet(sjh.getBackupOptions(), 3) && !cancel ){
            // Runs before the sync pass, so with flags 3 older files are removed first and the
            // sync list is built afterwards; with flags 7 only the sync pass runs.
            sjh.setLastStatus("Deleting older files from the server.");
            LoggingFW.log( LoggingFW.DEBUG, "SingleFolderInitialRequestC2S", "About to delete older files... job#: " + jobNumber );
            // The last argument true selects the deletion pass of buildSyncList, on the folder
            // path serverPath plus relPath.
            resp.buildSyncList(p, usr, serverPath + GenericUtils.FILE_SEPARATOR + relPath, sjh, true);
        }
        JobRegistry.getInstance().touchJob(jobNumber);

        // The job's cancelled flag is set only when readClientFileList read the terminating entry,
        // so false here means the list was incomplete.
        if( sjh.isCancelled() == false )
            LoggingFW.log( LoggingFW.WARN, this, "Server was not able to receive the entire file list. Skipping deletion as a result." );

        // If sync mode was requested, then synchronize
        if( hasFlag(REQUEST_SYNC_MODE) ){
            sjh.setLastStatus("Synchronizing folder files from the server.");
            LoggingFW.log( LoggingFW.DEBUG, "SingleFolderInitialRequestC2S",  "About to synchronize folders... job#: " + jobNumber );

            // The last argument false selects the sync pass on the same folder path as the
            // deletion pass.
            resp.buildSyncList(p, usr, serverPath + GenericUtils.FILE_SEPARATOR + relPath, sjh, false);
        }

        // Update the folder status
        resp.updateFolderStatus(sjh, p, usr, serverPath + GenericUtils.FILE_SEPARATOR + relPath, hasFlag(REQUEST_DELETION_MODE));

        // touchJob is called around each long phase of this method: reading, deletion, sending.
        JobRegistry.getInstance().touchJob(jobNumber);
        LoggingFW.log( LoggingFW.DEBUG, "SingleFolderInitialRequestC2S",  "Sending data back to client... job#: " + jobNumber );
        // The cache is updated only after the response has been written to the client.
        resp.send(ops);
        JobRegistry.getInstance().touchJob(jobNumber);

        /*
         * Update cache
         */
        boolean server2Client = isFlagSet( sjh.getBackupOptions(),  3 );
        if( LoggingFW.isDebugEnabled("ServerSideFolderCacheManager") ){
            LoggingFW.log( LoggingFW.DEBUG, "ServerSideFolderCacheManager", "Folder: " + relPath + ": FolderTouched: " + resp.isDirty() + ", dS2C = " + server2Client );
        }

        // Add only when not running in server-to-client mode
        if( resp.isDirty() && !server2Client ){
            LoggingFW.log( LoggingFW.DEBUG, "ServerSideFolderCacheManager","Adding " + relPath + " to SSCache" );
            // The response is dirty only when readClientFileList saw an entry with status 2, 3, 4
            // or 5.
            ServerSideFolderCache.getInstance().addEntry(jobNumber, userId, profileName, serverPath, relPath );
        }

        // A retention expiry of zero or one already past adds no path entry.
        if( server2Client == false ) // Only when not running in server-to-client mode
            if( resp.getRetentionExpiry() > System.currentTimeMillis() )
                ServerSideFolderCache.getInstance().addPathEntry(jobNumber, userId, profileName, this.serverPath, this.relPath, resp.getRetentionExpiry());

        LoggingFW.log(LoggingFW.DEBUG, this, "File list sent to client for: " + relPath);
    }

    @Override
    public final void writeStatus(OutputStream ops, int code, String message ){}

    /**
     * True only when every bit of f is set; with flags 5, hasFlag(1) and hasFlag(4) are true and
     * hasFlag(2) is false.
     */
    private boolean hasFlag( int f ){
        if( (this.flags & f) == f )
            return true;
        return false;
    }

    /**
     * Reads entries until the terminator and builds the response: entries with status 0 are left
     * out, folder and two-way delete entries are handled here directly, and every other entry gets
     * its action from FileAction.determineSyncAction.
     */
    private SingleFolderInitialResponse readClientFileList(InputStream ips, JobDataHolder sjh ){
        SingleFolderInitialResponse resp = new SingleFolderInitialResponse(jobNumber, 0L);
        resp.setClientVersion(VersionManager.getInstance().getBuildNumber());

        String msg;
        String clientFileSeparator = sjh.getClientFileSeparator();
        int timeZoneOffset = sjh.getTimeZoneOffset();
        // Passed to FileEntry.readFrom so paths can be rewritten when the client's separator
        // differs from the server's.
        boolean convertSeparators = !GenericUtils.FILE_SEPARATOR.equals(clientFileSeparator); // False when the client uses the server's file separator

        // Set to the parent of the first resolved entry that exists; used only for the
        // expired-deletion cleanup at the end of the list.
        File currFolder = null;
        int fCount = 0;
        long startTime = System.currentTimeMillis();

        LoggingFW.log( LoggingFW.DEBUG, "SingleFolderInitialRequestC2S",  "File handling started. job#: " + jobNumber );

        // Reset so that only reaching the terminator below marks the list as fully received.
        sjh.setCancelled(false); // Reset
        sjh.setLastStatus("Reading file list from client");
        boolean server2Client = isFlagSet( sjh.getBackupOptions(),  3 );

        File baseMarker = RegexUtil.createSyncManager().getAbsoluteFile(userId, this.profileName, this.serverPath, "testFile.dat");
        // When the marker path cannot be resolved, baseDir is null and only null local paths are
        // rejected by the containment check.
        File baseDir = (baseMarker == null) ? null : baseMarker.getParentFile();
        while(true){
            FileEntry fe = new FileEntry();
            fe.readFrom(ips, convertSeparators);

            // If end of data has reached
            if( fe.getSize() == -1 && fe.getLastModified() == 0 ){
                // Size -1 with time 0 is the terminator that writePayload sends; it is the only
                // exit from this loop.
                sjh.setCancelled(true);

                if( currFolder != null ){
                    // Deadline in days from configuration, default 10; times 86400000 ms per day
                    // gives 864000000 ms for the default.
                    long mt = AppConfig.getInstance().getIntValue("TWSDeleteDeadline", 10);
                    (new DeletedFilesCleaner()).cleanupExpired( currFolder, (86400000L * mt) );
                }

                long elapsedTime = System.currentTimeMillis();
                LoggingFW.log( LoggingFW.DEBUG, "SingleFolderInitialRequestC2S",  "File handling completed in " + (elapsedTime - startTime) + " ms. job#: " + jobNumber );

                return resp;
            }

            FileAction fa = new FileAction();
            fa.setRelPath(fe.getPath());

            // Resolve to local path
            SyncManager sm = RegexUtil.createSyncManager();
            // The entry path is taken relative to this message's relPath inside serverPath of the
            // profile.
            File localFile = sm.getAbsoluteFile( userId, this.profileName, this.serverPath, this.relPath + GenericUtils.FILE_SEPARATOR + fe.getPath() );

            // Rejects entries whose normalized path leaves the repository folder, such as a name
            // containing .. segments.
            if( localFile == null || (baseDir != null && !isWithin(baseDir, localFile)) ){
                LoggingFW.log( LoggingFW.WARN, this, "Ignoring entry outside of the user repository. RelPath = " + relPath + ", FN = " + fe.getPath() );
                continue;
            }

            // Entries that do not exist locally are not used to choose the cleanup folder.
            if( currFolder == null && localFile.exists() ){
                currFolder = localFile.getParentFile();
            }

            // Size -2 marks a folder entry, as writePayload sends for directories.
            if( fe.getSize() == -2 ){
                // Check if this is a deleted folder
                File deleted = new File(localFile.getAbsolutePath() + "._synDeletedDir");
                if( deleted.exists() ){
                    // A deleted-folder marker with a nonzero direction code keeps the marker, does
                    // not recreate the folder and reports status 6.
                    if( sjh.getDirectionCode() != 0  ){
                        fa.setRelPath(fe.getPath());
                        fa.setStatus(6);
                        resp.addEntry(fa);

                        continue;
                    }

                    // With direction code 0 the marker is removed and the folder is recreated
                    // below.
                    deleted.delete();

                    LoggingFW.log( LoggingFW.INFO, this, "A previously deleted folder was pushed back from a client running backup in client-to-server direction. " + localFile.getAbsolutePath() + ". ClientIP: " + sjh.getClientIp() );
                }

                // Create the folder if missing, unless running server-to-client
                if( !localFile.exists() && !server2Client ){
                    localFile.mkdirs();
                }

                fa.setRelPath(fe.getPath());
                // Folder entries get status 1 but, unlike file entries with status 1, do not
                // increment the completed-files count.
                fa.setStatus(1);
                resp.addEntry(fa);

                continue;
            }

            // Two way syncing: -3 is a file deleted on the client, -4 a folder
            if( (fe.getSize() == -3  || fe.getSize() == -4) ){
                // Client time adjusted by the job's offset; for example 10000000 minus an offset
                // of 3600000 gives 6400000.
                long tt = fe.getLastModified() - sjh.getTimeZoneOffset();
                boolean deleteFlag = false;

                if( fe.getSize() == -3 ){
                    LoggingFW.log( LoggingFW.DEBUG, "TwoWaySyncDelete", localFile.getName() + " is deleted on the client. " );

                    // The file is deleted only if the server copy, less
                    // FileAction.fileDatePadding, is not newer than the client's time; a missing
                    // file returns 0 here and is stopped by the existence check below.
                    long lastModified = localFile.lastModified();
                    if( lastModified - FileAction.fileDatePadding <= tt )
                        deleteFlag = true;
                }

                else if( fe.getSize() == -4 ){
                    // The folder is deleted only if the newest modification anywhere in its tree
                    // is strictly older than the client's time.
                    LoggingFW.log( LoggingFW.DEBUG, "TwoWaySyncDelete", localFile.getName() + " is deleted on the client. " );

                    // Newest modification time in the folder tree
                    if( GenericUtils.getLatestModified(localFile, (FilenameFilter) null) < tt )
                        deleteFlag = true;
                }

                // When the path is missing or deleteFlag stays false, the entry falls through to
                // determineSyncAction with its negative size.
                if( localFile.exists() && deleteFlag ){
                    // Mark for deletion
                    File deleteFlagFile;
                    // The marker sits beside the deleted path with a suffix that tells files and
                    // folders apart; the folder suffix is the one checked for size -2 entries
                    // above.
                    if( fe.getSize() == -3 ) // If it is a file
                        deleteFlagFile = new File( localFile.getAbsolutePath() + "._synDeletedFile" );
                    else
                        deleteFlagFile = new File( localFile.getAbsolutePath() + "._synDeletedDir" );

                    // The marker records the adjusted client time, the time it was created and the
                    // client's IP.
                    Properties p = new Properties();
                    p.put("lastModifiedDate", String.valueOf(tt));
                    p.put("creationDate", String.valueOf(System.currentTimeMillis()));
                    p.put("clientIP", sjh.getClientIp());

                    try{
                        LoggingFW.log( LoggingFW.DEBUG, "TwoWaySyncDelete", "Creating " + deleteFlagFile.getAbsolutePath() + ", which will mark a file for deletion." );

                        OutputStream os = new FileOutputStream( deleteFlagFile );
                        p.store(os, "Deletion file holder for: " + localFile.getAbsolutePath());
                        os.close();

                        if( !deleteFlagFile.exists() )
                            LoggingFW.log( LoggingFW.WARN, this, "Unable to find " + deleteFlagFile.getAbsolutePath() );
                        else
                            LoggingFW.log( LoggingFW.DEBUG, "TwoWaySyncDelete", "Saved " + deleteFlagFile.getAbsolutePath() );

                        // Only file markers take the client time as their own modification time.
                        if( fe.getSize() == -3 )
                            deleteFlagFile.setLastModified(tt);
                    }catch( IOException e ){
                        // A marker that cannot be written is logged and the deletion below still
                        // happens.
                        LoggingFW.log( LoggingFW.ERROR, this, "Unable to save deleted file. " + e.getMessage() );
                    }

                    // Delete file
                    if( fe.getSize() == -3 ){
                        // Deleting version of this file
                        VersionManager2.deleteVersions(localFile);

                        // Stored versions of the file are removed before the file itself.
                        boolean flag = localFile.delete();
                        if( flag == false )
                            LoggingFW.log( LoggingFW.WARN, this, "Unable to delete " + localFile.getAbsolutePath() + " during a TWS operation" );
                        else
                            LoggingFW.log( LoggingFW.DEBUG, "TwoWaySyncDelete", "Successfully deleted file: " + localFile.getAbsolutePath() );
                    }else{ // If it is a folder

                        // Folders are removed with their whole contents.
                        if( !FileCipher.deleteRecursively(localFile) )
                            LoggingFW.log( LoggingFW.WARN, this, "Unable to delete " + localFile.getAbsolutePath() + " during a TWS operation" );
                        else
                            LoggingFW.log( LoggingFW.DEBUG, "TwoWaySyncDelete", "Successfully deleted folder: " + localFile.getAbsolutePath() );
                    }

                    // A carried-out deletion counts as a completed file and adds no entry to the
                    // response.
                    sjh.incrementCompletedFiles();
                    continue;

                }
            }

            // Kept so a removal by determineSyncAction can be reported as a size change.
            long previousSize = 0;
            if(localFile.exists() )
                previousSize = localFile.length();

            // Besides this message's flags, the action depends on the job's encryption key hash,
            // force-backup setting, transfer mode and server-to-client option.
            fa.determineSyncAction(localFile, fe, timeZoneOffset, hasFlag(REQUEST_SYNC_MODE), sjh.getEncryptionKeyHash(), sjh.isForceBackup(), sjh.getTransferMode(), isFlagSet( sjh.getBackupOptions(),  3 ), hasFlag( REQUEST_CANCEL_MODE )  );

            // Recorded only when the file existed with a positive size and is gone after
            // determineSyncAction.
            if( previousSize > 0 && localFile.exists() == false )
                this.recordSizeChange( previousSize, 0L );

            if( LoggingFW.isDebugEnabled("SingleFolderInitialRequestC2S") )
                LoggingFW.log( LoggingFW.DEBUG, "SingleFolderInitialRequestC2S", "Action for: " + localFile.getAbsolutePath() + " (" + fa.describeStatus() + "). PR = " + profileName + ", IP = " + serverPath + ", FN = " + fe.getPath() );

            // Counts only entries that reach determineSyncAction, not folders or carried-out
            // deletions.
            fCount++;

            // Status and log are refreshed every 2000 counted entries, for example at 2000 and
            // 4000.
            if( (fCount % 2000) == 0){
                if( sjh != null ){
                    msg = "Reading file list from client. " + fCount + " files analyzed so far.";
                    sjh.setLastStatus(msg);
                }

                LoggingFW.log( LoggingFW.DEBUG, "SingleFolderInitialRequestC2S", fCount + " files analyzed so far. job#: " + jobNumber );
            }

            // Keep only entries that need an action
            if( fa.getStatus() != 0 )
                resp.addEntry(fa);

            // Only status 1 entries increment the job's completed files here.
            if( fa.getStatus() == 1 )
                sjh.incrementCompletedFiles();

            if( fa.getStatus() == 4 || fa.getStatus() == 3 || fa.getStatus() == 5 || fa.getStatus() == 2 )
                resp.markDirty( true );
        }
    }

    /**
     * Path.startsWith compares whole name elements, so /repo/ab is not within /repo/a; both paths
     * are made absolute and normalized first.
     */
    private static boolean isWithin(File base, File f){
        Path b = base.getAbsoluteFile().toPath().normalize();
        Path p = f.getAbsoluteFile().toPath().normalize();
        return p.startsWith(b);
    }

    @Override
    public final int getOperationCode(){
        // Operation code for this message type.
        return 22;
    }

    @Override
    protected final String getExtraInfo() {
        return "";
    }

    @Override
	protected final void setPayload(String line) {}

    @Override
	protected final void readPayload(InputStream is) throws VelroniaException, IOException {
        // Read order must match writePayload exactly: two ints, then seven strings.
        flags = readInt(is);
        topLevelIndex = readInt(is);
        // Each string is read with a limit of 1048576 passed to readString.
        userId = readString(is, 1048576);
        password = readString (is, 1048576);
        profileName = readString(is, 1048576);
        serverPath = readString(is, 1048576);
        relPath = readString (is, 1048576);
        basePath = readString(is, 1048576);
        filterSpec = readString(is, 1048576);
    }



    /**
     * Separate bits of the flags field, tested through hasFlag.
     */
    private final static int REQUEST_DELETION_MODE = 1;
    private final static int REQUEST_SYNC_MODE = 2;
    private final static int REQUEST_CANCEL_MODE = 4;

    @Override
	protected final void writePayload(OutputStream os) throws IOException {
        writeInt(os, flags);
        writeInt(os, topLevelIndex);
        writeString(os,  userId);
        writeString(os,  password); // This is not used
        writeString(os,  profileName);
        writeString(os,  serverPath);
        writeString(os, relPath);
        writeString(os, basePath);
        writeString(os, filterSpec );

        // The filter is built only for a non-empty filterSpec, with argument 3 passed to
        // buildFilter.
        FileNameFilter filter = null;

        if( filterSpec != null && filterSpec.length() > 0)
            filter = new FilterBuilder().buildFilter(filterSpec, 3 );

        // Read all subfolders at this level and send it over
        File currFolder = new File(basePath, relPath);
        // The listed folder is relPath resolved against basePath; the server resolves the same
        // relPath under its own serverPath.
        LoggingFW.log( LoggingFW.DEBUG, "SingleFolderInitialRequestC2S", "Handling " + currFolder.getAbsolutePath() );

        File[] files;
        if( filter == null ){
            files = currFolder.listFiles();
        }else{
            LoggingFW.log( LoggingFW.DEBUG, "SingleFolderInitialRequestC2S", "Using filter " );
            files = currFolder.listFiles(filter);
        }

        // Number of files (not folders) written to the stream
        this.fileCount = 0;

        if( files != null ){ // listFiles returns null if the folder cannot be read

            LoggingFW.log( LoggingFW.DEBUG, "SingleFolderInitialRequestC2S", "Total children: " + files.length );

            long date = 0;
            FileEntry fe;
            for( int i = 0; i < files.length; i++ ){
                File f = files[i];
                // Excluded children are logged and send no entry.
                if( this.excludedPaths != null && excludedPaths.contains( f.getAbsolutePath() ))
                    LoggingFW.log( LoggingFW.DEBUG, "SingleFolderInitialRequestC2S", "Excluding " + f.getAbsolutePath() );
                else{
                    fe = new FileEntry();
                    // Only the child's name is sent; the receiver prefixes it with relPath.
                    fe.setPath(f.getName());

                    if( f.isDirectory() ){
                        // Folders carry size -2 instead of a length.
                        fe.setSize(-2L);
                        LoggingFW.log( LoggingFW.DEBUG, "SingleFolderInitialRequestC2S", f.getAbsolutePath() + " is a folder" );
                    }else if( f.isFile() ){
                        fe.setSize(f.length());
                        LoggingFW.log( LoggingFW.DEBUG, "SingleFolderInitialRequestC2S", f.getAbsolutePath() + " is a file" );

                        fileCount++;
                    }else{
                        LoggingFW.log( LoggingFW.DEBUG, "SingleFolderInitialRequestC2S", f.getAbsolutePath() + " is something weird" );
                        // Children that are neither folders nor regular files are skipped and send
                        // no entry.
                        continue;
                    }

                    date = f.lastModified();

                    // A negative modification time is replaced with the current time, written back
                    // to the file and then sent.
                    if( date < 0 ){
                        date = System.currentTimeMillis();
                        f.setLastModified(date);
                        LoggingFW.log( LoggingFW.WARN, this, "File: " + f.getAbsolutePath() + " had an invalid last modified date." );
                    }

                    fe.setLastModified( date );

                    LoggingFW.log( LoggingFW.DEBUG, "SingleFolderInitialRequestC2S", "Writing " + f.getAbsolutePath() + " to the server." );

                    fe.sendTo(os, this.jobNumber);
                }
            }
        }else{
            // An unreadable folder is recorded in skippedEntries as an error with code 6 and zero
            // bytes; the terminator is still sent below.
            String e = "Unable to get sub folders for " + currFolder.getAbsolutePath() + ". This path will be ignored. RelPath = " + relPath;
            LoggingFW.log( LoggingFW.ERROR, this, e  );

            ReportLine rl = new ReportLine();
            rl.setLabel(e);
            rl.markError(6);
            rl.resetBytes(0L);

            skippedEntries.add( rl );
        }

        // Writing -1 to indicate end of stream
        FileEntry fe = new FileEntry();
        // Empty path, size -1 and time 0 form the terminator that readClientFileList waits for.
        fe.setPath("");
        fe.setSize(-1L);
        fe.setLastModified(0L);
        fe.sendTo(os, jobNumber );
    }
}
