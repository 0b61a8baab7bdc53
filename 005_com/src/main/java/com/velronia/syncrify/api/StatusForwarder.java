package com.velronia.syncrify.api;

import com.velronia.syncrify.client.SyncCallbacks;

import java.io.File;

/**
 * This class is a helper class that is passed to the backup engine. BackupEngine needs an object of type
 * SyncCallbacks. This class takes that object and forwards status to the status viewer object
 * received by the Syncrify API
 */

final class StatusForwarder implements SyncCallbacks{
	private SyncrifyAPI owner;
	StatusForwarder(SyncrifyAPI owner){
		this.owner = owner;
	}
	/**
	 * Runs are never cancelled and no path is excluded here.
	 */
	public final boolean isCancelled() {
		return false;
	}
	public final boolean isExcluded(String filePath) {
		return false;
	}
	/**
	 * Backed-up notices, progress, totals and the log file are dropped.
	 */
	public final void onFileBackedUp(File file) {	
	}
	/**
	 * statusViewer may be null; each call reads owner's field again before forwarding.
	 */
	public final void onFileError(String message) {
		if(owner.statusViewer != null) owner.statusViewer.displayError(message);
	}
	/**
	 * Skipped file names are shown as plain status text.
	 */
	public final void onFileSkipped(String fileName) {
		if(owner.statusViewer != null) owner.statusViewer.displayStatus(fileName);
	}
	/**
	 * Forwarded as the end-of-backup notice with its success flag and time.
	 */
	public final void onProgress(boolean success, long time) {
		if(owner.statusViewer != null) owner.statusViewer.backupCompleted(success, time);
	}
	public final void setProgress(int progress) {
	}
	public final void setTotal(int total) {
	}
	public final void setLogFile(File logFile) {
	}
}
