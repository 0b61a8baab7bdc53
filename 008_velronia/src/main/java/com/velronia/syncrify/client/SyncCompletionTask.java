package com.velronia.syncrify.client;

import com.velronia.logging.ActivityLog;
import java.io.DataOutputStream;
import java.io.IOException;

final class SyncCompletionTask implements Runnable {

	private final DataOutputStream outputStream;
	private ClientThreadManager syncManager;

	// Constructor
	/**
	 * Constructor for the task. Pass the ClientThreadManager object to it
	 * @param manager ClientThreadManager that needs to be notified when it runs
	 * @param outputStream stream the folder tree is written to; closed when done
	 */
	SyncCompletionTask( ClientThreadManager manager, DataOutputStream outputStream) {
		syncManager = manager;
		this.outputStream = outputStream;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// Write folder data
		int count = syncManager.writeFolderTree( outputStream, syncManager.folder, true);
		ActivityLog.log( 10000, "ClientThreadManager", "Total files: " + count);

		syncManager.progress.update( syncManager.config, count);
		try {
			outputStream.close();
		} 
		catch ( IOException e) {
			ActivityLog.log( 40000, this, e.getMessage(), e);
		}
		syncManager.progress.finish();

		// Update notification that we are done
		BackupStatus.getInstance().setRunning( false);
		// The manager is told to finish only after the stream is closed and progress ends.
		syncManager.finish( true);
		ActivityLog.log( 10000, "ClientThreadManager", "Total files for: " + syncManager.folder + " - " + syncManager.fileCount + ", total folders: " + syncManager.folderCount);
	}

}
