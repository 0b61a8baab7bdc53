/*
 * Callbacks and queries through which a backup run reports start, stop, progress, per-file errors
 * and events, messages and completion. Through it the run can also poll the cancelled, paused and
 * finished states and read the error count, progress and transfer statistics.
 */
package com.velronia.syncrify.client;

import com.velronia.syncrify.protocol.FileStatusEntry;

public interface BackupListener2 {

	public abstract void onComplete (BackupJob2 job, int erroCount);
	public abstract void onStart ();
	public abstract void onStop ();
	public abstract void onProgress(int count, boolean increment);
	public abstract void onError(String filePath, BackupJob2 job);
	public abstract void onMessage(int messageType, String message);
	public abstract int compareFile(BackupJob2 job, FileStatusEntry sourceFileInfo2);
	public void logMessage (String message);
	public boolean isCancelled();
	public boolean isPaused();
	public void onFileEvent(String eventType, BackupJob2 job);
	public boolean isFinished ();
	public int getErrorCount();
	public int getProgress();	
	public TransferStats getStats ();
	
}
