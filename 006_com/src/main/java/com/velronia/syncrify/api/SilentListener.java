/*
 * BackupListener that synchronizeFiles passes to BackupSyncClient. It behaves like
 * ForwardingListener in every method but reportTransfer, which is empty here. Totals, folder
 * names, file names and errors go to api.viewer in the same mapping when it is non-null. Counts
 * and added folders are ignored, and nothing is ever pending or cancelled.
 */
package com.velronia.syncrify.api;

import com.velronia.syncrify.client.BackupListener;

import java.io.File;

/**
 * BackupListener used by synchronizeFiles; individual file transfers are not reported
 */
final class SilentListener implements BackupListener {
    
    private SyncrifyAPI api;
    
    SilentListener(SyncrifyAPI owner) {
    	this.api = owner;
    }

    public final void reportTransfer(String fileName, int operationStatus, long size) {
    }

    public final void reportTotals(boolean operationSuccessful, long totalTransfer, int newDirectories,int newFiles) {
    	if (api.viewer != null)
    		api.viewer.backupCompleted(operationSuccessful, totalTransfer);
    }

    public final void setTotalFolders(int folders) {}
    
    public final void setCurrentFolder(String folder) {
    	if (api.viewer != null)
    		api.viewer.displayError(folder);
    }
    
    public final void setCurrentFile(String pathName) {
    	if (api.viewer != null)
    		api.viewer.displayInfoMessage(pathName);
    }
    
    public final int getPendingCount() {
        return 0;
    }
    
    public final boolean isCancelled() {
        return false;
    }
    
    public final void showError(String text) {
    	if (api.viewer != null)
    		api.viewer.displayStatus(text);
    }
    
    public final void setFileCount(int fileCount) {}

    public final void addFolder(File startFolder) {}

}
