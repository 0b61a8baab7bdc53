package com.velronia.syncrify.client;

import java.io.File;

import com.velronia.archive.GlobalUtils;
import com.velronia.logging.ActivityLog;

/**
 * Convenience class in case there is no viewer designed. 
 */
public final class DefaultSyncrifyViewer implements TransferListener  {

	/**
	 * Mimics interface method
	 */
	@Override
	public final void logMessage(String msg) {}
	
	/**
	 * Mimics interface method; logs the caller's stack trace
	 */
	@Override
	public final int getThreadCount() {
		ActivityLog.log(30000, this, "DefaultSyncrifyViewer called. " + GlobalUtils.stackTraceToString(new Throwable()));
		return 0;
	}
	
	/**
	 * Mimics interface method
	 */
	@Override
	public final void setThreadCount(int count) {}
	
	/**
	 * Mimics interface method
	 */
	@Override
	public final void showStatus(String status) {}
	
	/**
	 * Mimics interface method
	 */
	@Override
	public final void showError(String msg) {}
	
	/**
	 * Mimics interface method
	 */
	@Override
	public final void setPriority(int pty) {}

	/**
	 * Mimics interface method
	 */
	@Override
	public final void startFile(String filePath, int fileNum, long size) {}

	/**
	 * This method will be called when a file has been copied.
	 */
	@Override
	public final void onFileCopied (int fileNum, int percent, long size, File targetFile) {
		return;
	}

	/**
	 * This method will be called when a file or directory is removed.
	 */
	@Override
	public final void onFileRemoved (File removedFile) {
		return;
	}
	
	/**
	 * Never cancelled, so a transfer reporting to this viewer runs to completion.
	 */
	@Override
	public final boolean isCancelled () {
		return false;
	}

	/**
	 * Mimics interface method
	 */
	@Override
	public final void reportProgress(boolean setMaxValue, long copiedFiles, int filesCount, int percent) {
		return;
	}

	/**
	 * Just returns "false" as there is nothing to pause.
	 */
	@Override
	public final boolean isPaused() {
		return false;
	}
	
}
