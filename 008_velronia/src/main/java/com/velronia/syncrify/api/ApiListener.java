package com.velronia.syncrify.api;

import com.velronia.syncrify.client.TransferListener;

import java.io.File;

/**
 * A listener to monitor the status of the file transfer operation initiated via
 * the API. Generally profile based operation.
 */

final class ApiListener implements TransferListener {

	private SyncrifyAPI syncrifyAPI;

	ApiListener(SyncrifyAPI syncrifyAPI) {
		this.syncrifyAPI = syncrifyAPI;
	}

	@Override
	public final void reportProgress(boolean isBackup, long fileCtr, int totalFiles, int threadCount) {
		if (this.syncrifyAPI.statusViewer != null)
			this.syncrifyAPI.statusViewer.backupCompleted(isBackup, fileCtr);
	}

	@Override
	public final void showError(String msg) {
		if (this.syncrifyAPI.statusViewer != null)
			this.syncrifyAPI.statusViewer.displayError(msg);
	}

	@Override
	public final void logMessage(String msg) {
		if (this.syncrifyAPI.statusViewer != null)
			this.syncrifyAPI.statusViewer.displayInfoMessage(msg);
	}

	@Override
	public final void showStatus(String msg) {
		if (this.syncrifyAPI.statusViewer != null)
			this.syncrifyAPI.statusViewer.displayStatus(msg);
	}

	@Override
	public final void startFile(String fileCode, int status, long fileSize) {
		if (this.syncrifyAPI.statusViewer != null)
			this.syncrifyAPI.statusViewer.fileProcessed(fileCode, status, fileSize);
	}

	@Override
	public final int getThreadCount() {
		return 0;
	}

	@Override
	public final boolean isPaused() {
		return false;
	}

	@Override
	public final boolean isCancelled() {
		return false;
	}

	@Override
	public final void onFileCopied(int direction, int result, long fileSize, File destination) {
	}

	@Override
	public final void setPriority(int priority) {
	}

	@Override
	public final void setThreadCount(int count) {
	}

	@Override
	public final void onFileRemoved(File file) {
	}

}
