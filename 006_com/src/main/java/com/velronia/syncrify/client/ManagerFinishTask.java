/*
 * Finishes a folder backup run. It snapshots the manager's local folder to the stream, reports the
 * file count to the progress monitor, closes the stream, finishes the monitor, sets the client
 * status to aborted and refreshes the manager.
 */
package com.velronia.syncrify.client;

import java.io.DataOutputStream;
import java.io.IOException;

import com.velronia.common.util.logging.LogWriter;

final class ManagerFinishTask implements Runnable {

	private FolderBackupManager manager;
	private final DataOutputStream dos;

	ManagerFinishTask(FolderBackupManager manager, DataOutputStream dos) {
		this.manager = manager;
		this.dos = dos;
	}

	public void run() {

		// The monitor receives this returned count, while the last log line prints the manager's
		// own fileCount and folderCount fields.
		int fileCount = this.manager.folderSnapshot(dos, this.manager.localFolder, true);
		LogWriter.log(10000, "ClientThreadManager", "Total files: " + fileCount);
		this.manager.progressMonitor.setFileCount(this.manager.profile, fileCount);
		try {
			dos.close();
		} catch (IOException ioe2) {
			LogWriter.log(40000, this, ioe2.getMessage(), ioe2);
		}
		this.manager.progressMonitor.finish();
		ClientStatusManager.getInstance().setAborted(true);

		this.manager.refresh(true);

		LogWriter.log(10000, "ClientThreadManager", "Total files for: " + this.manager.localFolder + " - "
				+ this.manager.fileCount + ", total folders: " + this.manager.folderCount);
	}
}
