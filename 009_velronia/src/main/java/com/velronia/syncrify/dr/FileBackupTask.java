/*
 * Runnable that, on its own thread, has DrBackupManager send the deletion of one file to each
 * slave server.
 */
package com.velronia.syncrify.dr;

import java.io.File;

final class FileBackupTask implements Runnable {

	private final File file;
	private DrBackupManager owner = null;

	FileBackupTask(DrBackupManager owner, File file) {
		this.owner = owner;
		this.file = file;
	}

	@Override
	public final void run() {
		owner.backupFileToSlaves(file);
	}
}
