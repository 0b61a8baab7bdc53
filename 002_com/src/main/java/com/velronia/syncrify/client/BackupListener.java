package com.velronia.syncrify.client;

import java.io.File;

/**
 * Interface to backup events
 */
public interface BackupListener {

	/**
	 * Called when backup execution is complete.
	 * @param count Number of failures, or -1 if backup wasn't started
	 * @param startTime Total time elapsed
	 * @param licensingMessage 
	 * @param triggerConditon
	 * @param errorEmailRecipients 
	 */
	public abstract void backupCompleted(
			int count, long startTime, int licensingMessage, 
			int triggerConditon, String errorEmailRecipients);
	
	public abstract void decrementThreadCount();
	
	/**
	 * A user-defined message. At times this just means that an error happened.
	 * @param message
	 */
	void displayError(String message);
	
	/**
	 * Sends miscellaneous information to the caller.
	 * @param message
	 */
	public abstract void displayInfoMessage(String message);
	
	/**
	 * Displays current status of the backup.
	 */
	public abstract void displayStatus(String status);
	
	/**
	 * Notifies the caller that a file was processed.
	 * @param fileName
	 * @param backupStatus
	 * @param fileSize
	 */
	public abstract void fileProcessed(String fileName, int backupStatus, long fileSize);

	/**
	 * Index into the profile's comma-separated server list.
	 */
	public abstract int getPreferredHostIndex();
	
	/**
	 * Called when it has been established that more threads are running 
	 * simultaneously, and need to be accounted.
	 */
	public abstract void incrementThreadCount();
	
	/**
	 * Whether the backup process should be aborted.
	 */
	public abstract boolean isBackupAborted();
	
	/**
	 * Whether the restore process should be aborted.
	 */
	public abstract boolean isRestoreAborted();
	
	/**
	 * Called when a restore is complete.
	 * @param log
	 */
	void restoreCompleted(int fileCount, int failureCount, long startTime, File log);
	
	/**
	 * Sends detailed log back to the caller, who may be interested in it
	 * @param log
	 */
	abstract void setLogFile(File log);
	
	
	/**
	 * A zero-based index of the item being backed up. It is needed before percent updates are
	 * shown.
	 */
	void updateCurrentlyRunningBackupIndex(int index);
	
	/**
	 * Percent complete of the current backup
	 * @param percentComplete
	 */
	public abstract void updatePercentComplete(int percentComplete);
}
