package com.velronia.syncrify.transfer;

import com.velronia.ajaxfe.app.AppFirewall;
import com.velronia.commons.util.FileLocator;
import com.velronia.commons.util.FileSizeUtil;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.contract.SyncManager;
import com.velronia.syncrify.core.ActiveFileHolders;
import com.velronia.syncrify.core.BackupFileUtil;
import com.velronia.syncrify.core.DeleteRetentionQueue;
import com.velronia.syncrify.core.Job;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Reconciles the list of files sent by the client with a folder on the server. Files and folders on the server that are
 * missing from the client's list are either purged (when deleting) or marked for download (when recovering), and the
 * resulting actions are sent back to the client.
 */
public final class FileListSyncHandler extends ProtocolMessage {

    /**
     * Files reported by the client, followed by the actions computed on the server
     */
    private List items = new ArrayList(1000);


    private File tempFile = null;

    public FileListSyncHandler(int jobNumber, long env) {
        super(jobNumber, env);
    }

    public final void addItem(ServerToClientFileInfo sfi) {
        items.add(sfi);
    }

    /**
     * Compares the client's list with the given server folder.
     * 
     * @param userId
     * @param mountName
     * @param relativeDirName
     * @param job
     * @param deleting true if you are deleting from backup and false if you are recovering
     * @throws IOException
     */
    public final void syncFolder(String userId, String mountName, String relativeDirName, Job job, boolean deleting) throws IOException {

        SyncManager manager = AppFirewall.getSyncManager();

        // Get the absolute path of the root directory
        File root = manager.getAbsoluteFile(userId, mountName, relativeDirName, "");
        DefaultUserHolder userHolder = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(userId, null);
        if (root == null) {
            LoggingFW.log(40000, this, "User manager returned a null for: User ID: " + userId + ", profileName: "
                    + mountName + ", initialPath: " + relativeDirName);
            return;
        }

        LoggingFW.log(10000, "SingleFolderInitialResponseS2C", "Total files when deleting: " + items.size());
        // Sorting is required because the binary search below assumes items is ordered by the same
        // comparison ServerToClientFileInfo uses for its keys.
        Collections.sort(items);

        if (LoggingFW.isDebugEnabled("SingleFolderInitialResponseS2C")) {
            LoggingFW.log(10000, "SingleFolderInitialResponseS2C", "-----------------------------------------------------");
            LoggingFW.log(10000, "SingleFolderInitialResponseS2C", "| Job number: " + jobNumber);
            LoggingFW.log(10000, "SingleFolderInitialResponseS2C", "| Total files: " + countSelected());
            LoggingFW.log(10000, "SingleFolderInitialResponseS2C",
                    "-----------------------------------------------------");
        }

        job.log("Collecting file list on server for " + (deleting ? "deletion." : "synchronization"));
        // Server paths are spooled to a temp file rather than held in memory, so a large folder
        // does not have to fit in a list at once.
        File file = File.createTempFile("dof", null);
        DataOutputStream tempWriter = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        // Only the direct children of root are listed, not the whole tree, so each pass compares
        // one folder level against the client's list.
        int totalServerFiles = writeChildPaths(root, BackupFileUtil.createBackupFilter(""), tempWriter);
        // The writer must be closed before reading so that buffered paths are flushed to disk.
        tempWriter.close();
        DataInputStream tempReader = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        LoggingFW.log(10000, "SingleFolderInitialResponseS2C", "Total files on server tree: " + totalServerFiles);

        // Current file on the server
        ServerToClientFileInfo sfi = new ServerToClientFileInfo();

        // Actions for the files and folders that exist on the server but not in the client's list
        List deletedItems = new ArrayList(10);

        String path = null;

        // Count the file separator character
        int length = root.getAbsolutePath().length() + 1;
        long startTime = System.currentTimeMillis();

        DeleteRetentionQueue nreceys = new DeleteRetentionQueue(jobNumber);
        int fileCount = 0;
        while (true) {

            // CPU Time saver. If path is less than relative ID, move on with next item
            try {
                // Each path was written with writeUTF, so readUTF returns one whole path, and
                // EOFException marks the end of the spooled list.
                path = tempReader.readUTF();
            } catch (EOFException e) {
                break;
            }
            if (path == null || path.length() < length) {
                continue;
            }

            fileCount++;
            if (fileCount % 300 == 0) {
                job.log("Analyzed " + fileCount + " of " + totalServerFiles + " files on the server.");
                job.setLastActivity(System.currentTimeMillis());
            }

            // Create a new key with "path" component only
            sfi.setRelativePath(new File(path).getName());

            // A negative index means the name is absent from the client's list; -12345678 is
            // tested next only as a debug hook.
            int index = Collections.binarySearch(items, sfi);

            if (index == -12345678) {
                LoggingFW.log(10000, this, describeItems());
            }

            if (index < 0) {

                // This item is not in the client's list
                File entry = new File(path);
                // Entries that no longer exist, or that are neither file nor folder, fall through
                // with no action.
                if (entry.isFile()) {
                    ServerToClientFileInfo del = new ServerToClientFileInfo();
                    del.setRelativePath(sfi.getRelativePath());
                    if (deleting) {
                        // delete
                        del.setStatus(4);
                        if (LoggingFW.isDebugEnabled("SingleFolderInitialResponseS2C")) {
                            LoggingFW.log(10000, "SingleFolderInitialResponseS2C", "Will delete " + sfi.getRelativePath()
                                    + " (" + index + ")");
                        }
                    } else {
                        // download to client
                        del.setStatus(5);
                        if (LoggingFW.isDebugEnabled("SingleFolderInitialResponseS2C")) {
                            LoggingFW
                                    .log(10000, "SingleFolderInitialResponseS2C", "Will download to client: " + sfi.getRelativePath());
                        }
                    }
                    deletedItems.add(del);

                    // Purging happens only when deleting; when recovering the server copy must
                    // stay so it can be downloaded.
                    if (deleting) {
                        // Purge old files from the server based on given user settings.
                        purgeOldFile(userHolder, nreceys, entry);
                    }
                } else if (entry.isDirectory()) {
                    if (deleting) {
                        purgeOldFile(userHolder, nreceys, entry);

                        ServerToClientFileInfo dd = new ServerToClientFileInfo();
                        // A trailing "/" marks the entry as a folder for the client.
                        dd.setRelativePath(entry.getName() + "/");
                        dd.setStatus(4);
                        deletedItems.add(dd);
                    } else {
                        // This directory needs to be created on the client

                        ServerToClientFileInfo dd = new ServerToClientFileInfo();
                        dd.setRelativePath(sfi.getRelativePath() + "/");
                        dd.setStatus(5);
                        deletedItems.add(dd);
                    }

                }
            }
        }

        // Execute cleanup
        nreceys.execute();
        long endTime = System.currentTimeMillis();
        LoggingFW.log(10000, "SingleFolderInitialResponseS2C", "It took " + (endTime - startTime) + " ms. to search and delete.");

        // Actions are added after the search, which keeps items sorted for binarySearch until the
        // loop ends.
        items.addAll(deletedItems);
        tempReader.close();
        file.delete();
    }

    /**
     * Calculates the total files marked with either delete or recover
     */
    private int countSelected() {
        int counter = 0;
        for (int i = 0; i < items.size(); i++) {
            // Only entries that need an update are counted, and this is the same count writeBody
            // sends ahead of the entries.
            if (((ServerToClientFileInfo) items.get(i)).needsUpdate()) {
                counter++;
            }
        }
        return counter;
    }

    /**
     * Creates a string of all files that have been listed in this object
     */
    private String describeItems() {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < items.size(); i++) {
            buf.append(((ServerToClientFileInfo) items.get(i)).getRelativePath()).append("\r\n");
        }
        return buf.toString();
    }

    public final List getItems() {
        return items;
    }

    /**
     * Writes the absolute path of each child of the given directory to the stream.
     * 
     * @param path
     * @param filter
     * @return Number of paths written
     */
    private int writeChildPaths(File path, FilenameFilter filter, DataOutputStream tempWriter) throws IOException {
        File[] files = null;
        int counter = 0;
        // A root that is not a directory yields zero paths, and the caller then returns an empty
        // action set.
        if (path.isDirectory()) {

            // If there is filter, use it to create the list
            if (filter == null) {
                files = path.listFiles();
            } else {
                files = path.listFiles(filter);
            }

            // Make sure files is not null
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    String fullPath = files[i].getAbsolutePath();
                    LoggingFW.log(10000, this, "Child[" + i + "] " + fullPath);

                    tempWriter.writeUTF(fullPath);
                    counter++;
                }
            }
        }
        return counter;
    }

    @Override
    public final void handle(HttpServletRequest request, InputStream reader, OutputStream writer) {}

    @Override
    protected final void readBody(InputStream reader) throws IOException {

        // First, read total items in the list
        int total = readInt(reader);

        // Create a file to store each item
        tempFile = FileLocator.getInstance().createTempFile("flist");
        DataOutputStream writer = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)));

        // Add all items to the list
        for (int i = 0; i < total; i++) {
            ServerToClientFileInfo file = new ServerToClientFileInfo();
            file.readFrom(reader);
            items.add(file);

            // Each entry is also copied to a temp file, which is deleted straight after the loop,
            // so only items keeps the data.
            file.writeTo(writer);
        }
        writer.flush();
        writer.close();

        // Try to delete the file if we can
        boolean deleted = tempFile.delete();
        if (!deleted) {
            LoggingFW.log(30000, this, "Unable to delete a temporary file: " + tempFile.getAbsolutePath());
        }

    }

    @Override
    public final int getProtocolId() {
        return 23;
    }

    @Override
    protected final String getPayload() {
        return "";
    }

    @Override
    protected final void setPayload(String payload) {}

    @Override
    public final void writeResponse(OutputStream writer, int jobNumber, String message) {

    }

    @Override
    protected final void writeBody(OutputStream writer) {

        // Write out total items
        writeInt(writer, countSelected());
        String fileSeparator = ActiveFileHolders.getInstance().getFileSeparator(jobNumber);
        // Separators are converted only when the client's separator differs from the server's.
        boolean convert = !GenericUtils.FILE_SEPARATOR.equals(fileSeparator);

        Job job = ActiveFileHolders.getInstance().getJob(jobNumber);
        int counter = 0;

        job.log("Preparing to send action results back to client. Total files: " + items.size());

        // Write out all files that need to be deleted or recovered.
        for (int i = 0; i < items.size(); i++) {
            if (((ServerToClientFileInfo) items.get(i)).needsUpdate()) {
                ((ServerToClientFileInfo) items.get(i)).writeEncoded(writer, convert);
                counter++;
            }
            // Progress is logged on the first entry and then every 500, no matter whether that
            // entry was sent.
            if (i % 500 == 0) {
                job.log("Sending action results to client. " + (i + 1) + " of " + items.size() + " sent.");
            }
        }
        LoggingFW.log(10000, "SingleFolderInitialResponseS2C", counter + " files sent back to client. job#: " + jobNumber);
    }

    /**
     * Purges the given file or folder right away when the retention period is zero or less, otherwise queues it for
     * delayed deletion.
     * 
     * @param userHolder
     * @param nreceyes
     * @param file
     */
    private void purgeOldFile(DefaultUserHolder userHolder, DeleteRetentionQueue nreceyes, File file) {

        // The smaller of the server-wide limit (default 100) and the user's setting applies, so a
        // user value of zero or less purges at once.
        int retentionPeriod = (int) AppConfig.getInstance().getLongValue("deleteRetentionPeriod", 100);
        if (userHolder.getDaysForDeleteRetention() < retentionPeriod) {
            retentionPeriod = userHolder.getDaysForDeleteRetention();
        }
        if (retentionPeriod <= 0) {
            if (file.isFile()) {
                // The size is recorded before deletion because the file length can't be read after
                // it is gone.
                recordSizeChange(file.length(), 0L);
                // Version files are removed first, so none are left behind without their base
                // file.
                BackupFileUtil.deleteVersionFiles(file);
                file.delete();
            } else if (file.isDirectory()) {
                recordSizeChange(FileSizeUtil.getTotalSize(file, null), 0L);
                GenericUtils.deleteDirectory(file);
            }
        } else {
            nreceyes.queue(file, retentionPeriod);
        }
    }
}
