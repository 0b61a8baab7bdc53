/*
 * Declares the callbacks a backup job uses to talk to its host: checks for cancellation, abort and
 * cache use, progress and message reporting, thread counting, per-folder outcomes, and handing
 * each FileStatusEntry to processFile, whose int result is defined by the implementation.
 */
package com.velronia.syncrify.client;

import com.velronia.syncrify.protocol.FileStatusEntry;

public interface ClientCallbacks
{
    public boolean isCancelled();

    public boolean isLocalCacheCheckEnabled();

    public boolean isAbortRequested();

    /**
     * getLimit is read before and after the folder list is processed. Its meaning depends on the implementation.
     */
    public int getLimit();
    public void decrementThreadCount();

    public int getServerBuildNumber();

    public TransferStats getTransferStats();

    public void setMessage(int id, String message);

    public void deleteFilesAfterBackup(String folder, BackupJob2 job);

    public void onFolderFailed(String folder, BackupJob2 job);

    public void reportError(String message);

    public int processFile(BackupJob2 job, FileStatusEntry entry);

    public void setTotalFiles(BackupJob2 job, int totalFiles);

    public void incrementThreadCount();

    public void addMatchingFiles(int count, boolean updateView);

}
