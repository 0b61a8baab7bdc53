/*
 * A BackupListener that ignores every event. Progress, completion and message callbacks do
 * nothing, and both abort checks return false, so an operation that uses it is never stopped
 * through it.
 */
package com.velronia.syncrify.client;

import java.io.File;

import com.velronia.archive.CommonUtils;
import com.velronia.logging.Logger2;

public final class DefaultBackupListener implements BackupListener {

	@Override
	public final void fileProcessed(String file, int kb, long speed) {}

	@Override
	public final int getPreferredHostIndex() 
	{
		// new Throwable() records the caller's stack, so the warning shows where this default
		// listener was reached.
		Logger2.log( Logger2.WARN, this, "DefaultSyncrifyViewer called. "+ CommonUtils.stackTraceToString(new Throwable()));
		// 0 selects the first host index.
		return 0;
	}

	@Override
	public final boolean isBackupAborted() {
		return false;
	}

	@Override
	public final boolean isRestoreAborted() {
		return false;
	}

	@Override
	public final void backupCompleted(int result, long maxSize, int maxFiles, int maxFolders, String recipients)	{}

	@Override
	public final void restoreCompleted(int fileCount, int failureCount, long startTime, File log) {}

	@Override
	public final void setLogFile(File folder) {}

	@Override
	public final void displayInfoMessage(String file) {}

	@Override
	public final void displayError(String currentFolder)	{}

	@Override
	public final void updateCurrentlyRunningBackupIndex(int count) {}

	@Override
	public final void updatePercentComplete(int count) {}

	@Override
	public final void displayStatus(String string) {}

	@Override
	public final void incrementThreadCount() {}

	@Override
	public final void decrementThreadCount() {}

}
