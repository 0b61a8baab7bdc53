package com.velronia.syncrify.client;

import java.io.File;

/**
 * Receives the progress of a backup or restore run: status and error lines, each file as it is
 * handled, and the run's totals; and tells the run whether it should pause or stop.
 */
public interface TransferListener {

	void reportProgress(boolean isBackup, long fileCount, int totalFiles, int threadCount);

	void showError(String message);

	void logMessage(String message);

	void showStatus(String status);

	void startFile(String filePath, int status, long fileSize);

	int getThreadCount();

	void setThreadCount(int count);

	void setPriority(int priority);

	boolean isPaused();

	boolean isCancelled();

	void onFileCopied(int direction, int result, long fileSize, File destination);

	void onFileRemoved(File file);
}
