/*
 * Relays backup callbacks to the owning SyncrifyAPI's StatusViewer. It reads api.viewer on each
 * call and does nothing when it is null. Per-file transfers go to fileProcessed and totals to
 * backupCompleted, without the directory and file counts. Folder names go to displayError, file
 * names to displayInfoMessage and errors to displayStatus. It never reports pending work or
 * cancellation.
 */
package com.velronia.syncrify.api;

import com.velronia.syncrify.client.BackupListener;

import java.io.File;

/**
 * An instance of a BackupListener to be used for regular backups
 */
final class ForwardingListener implements BackupListener {
    
    private SyncrifyAPI api;
    
    ForwardingListener(SyncrifyAPI owner) {
    	this.api = owner;
    }

    public final void reportTransfer(String fileName, int operationStatus, long size) {
    	if (api.viewer != null)
    		api.viewer.fileProcessed(fileName, operationStatus, size);
    }

    public final void reportTotals(boolean operationSuccessful, long totalTransfer, int newDirectories, int newFiles) {
    	if (api.viewer != null)
    		api.viewer.backupCompleted(operationSuccessful, totalTransfer);
    }

    public final void setTotalFolders(int folders) {}
    public final void addFolder(File startFolder) {}

    public final int getPendingCount() {
        return 0;
    }
    
    public final boolean isCancelled() {
        return false;
    }

    public final void setFileCount(int fileCount) {}
    
    public final void setCurrentFolder(String pathName) {
    	if (api.viewer != null)
    		api.viewer.displayError(pathName);
    }
    
    public final void setCurrentFile(String fileName) {
    	if (api.viewer != null)
    		api.viewer.displayInfoMessage(fileName);
    }
    public final void showError(String text) {
    	if (api.viewer != null)
    		api.viewer.displayStatus(text);
    }
}
