/*
 * Callbacks that a sync run uses to check exclusions and cancellation and to report progress,
 * totals, the outcome of each file, and its log file.
 */
package com.velronia.syncrify.client;

import java.io.File;

public interface SyncCallbacks {
	boolean isExcluded(String fileName);

	void onProgress(boolean setMax, long progress);

	void onFileError(String message);

	void onFileSkipped(String sourceFileName);

	boolean isCancelled();

	void onFileBackedUp(File remoteFile);

	void setTotal(int total);

	void setProgress(int current);

	void setLogFile(File logFile);
}
