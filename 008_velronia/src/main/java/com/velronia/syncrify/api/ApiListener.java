/*
 * Passes backup events on to the StatusViewer held by a SyncrifyAPI, and executeProfile there
 * hands one to TransferExecutor. Completion, error, info, status and per-file events are passed on
 * only while the viewer is non-null. Abort queries always answer false and the host index is
 * always 0. The remaining callbacks do nothing.
 */
package com.velronia.syncrify.api;

import com.velronia.syncrify.client.BackupListener;

import java.io.File;

/**
 * A listener to monitor the status of the file transfer operation initiated via
 * the API. Generally profile based operation.
 */

final class ApiListener implements BackupListener {

	/**
	 * The viewer is read through this reference on every event, so whatever viewer the API object
	 * holds at that moment receives it.
	 */
	private SyncrifyAPI syncrifyAPI;

	ApiListener(SyncrifyAPI syncrifyAPI) {
		this.syncrifyAPI = syncrifyAPI;
	}

	@Override
	public final void backupCompleted(final int status, long fileCtr, int totalFiles, int threadCount, final String recipients) {
		// A negative status counts as failure and zero or above as success, so -1 gives false and
		// 0 gives true. The total file count, thread count and recipients are dropped.
		final boolean isBackup = status >= 0;
		if (this.syncrifyAPI.statusViewer != null)
			this.syncrifyAPI.statusViewer.backupCompleted(isBackup, fileCtr);
	}

	@Override
	public final void displayError(String msg) {
		if (this.syncrifyAPI.statusViewer != null)
			this.syncrifyAPI.statusViewer.displayError(msg);
	}

	@Override
	public final void displayInfoMessage(String msg) {
		if (this.syncrifyAPI.statusViewer != null)
			this.syncrifyAPI.statusViewer.displayInfoMessage(msg);
	}

	@Override
	public final void displayStatus(String msg) {
		if (this.syncrifyAPI.statusViewer != null)
			this.syncrifyAPI.statusViewer.displayStatus(msg);
	}

	@Override
	public final void fileProcessed(String fileCode, int status, long fileSize) {
		if (this.syncrifyAPI.statusViewer != null)
			this.syncrifyAPI.statusViewer.fileProcessed(fileCode, status, fileSize);
	}

	@Override
	public final int getPreferredHostIndex() {
		return 0;
	}

	@Override
	public final boolean isRestoreAborted() {
		return false;
	}

	@Override
	public final boolean isBackupAborted() {
		return false;
	}

	@Override
	public final void restoreCompleted(int direction, int result, long fileSize, File destination) {
	}

	@Override
	public final void updateCurrentlyRunningBackupIndex(int priority) {
	}

	@Override
	public final void updatePercentComplete(int count) {
	}

	@Override
	public final void setLogFile(File file) {
	}


	@Override
	public final void incrementThreadCount() {
	}

	@Override
	public final void decrementThreadCount() {
	}
}
