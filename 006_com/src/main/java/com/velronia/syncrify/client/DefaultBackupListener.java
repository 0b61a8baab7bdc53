package com.velronia.syncrify.client;

import java.io.File;

import com.velronia.archive.CommonUtils;
import com.velronia.logging.Logger2;

/**
 * Backup listener that ignores every callback and never reports a cancel.
 */
public final class DefaultBackupListener implements BackupListener {

	@Override
	public final void reportTransfer(String file, int kb, long speed) {}

	@Override
	public final int getPendingCount() 
	{
		Logger2.log( 30000, this, "DefaultSyncrifyViewer called. "+ CommonUtils.stackTraceToString(new Throwable()));
		return 0;
	}

	@Override
	public final boolean isCancelled() {
		return false;
	}

	@Override
	public final void reportTotals(boolean isCompression, long maxSize, int maxFiles, int maxFolders)	{}

	@Override
	public final void addFolder(File folder) {}

	@Override
	public final void setCurrentFile(String file) {}

	@Override
	public final void setCurrentFolder(String currentFolder)	{}

	@Override
	public final void setFileCount(int count) {}

	@Override
	public final void setTotalFolders(int count) {}

	@Override
	public final void showError(String string) {}

}
