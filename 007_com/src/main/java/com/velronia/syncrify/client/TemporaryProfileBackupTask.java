/*
 * Carries a source file, a target file, a flag and a backup job, and on run passes them unchanged
 * to SyncrifyClient.backupWithTemporaryProfile for the client, so the backup runs wherever this
 * Runnable is executed.
 */
package com.velronia.syncrify.client;

import java.io.File;

final class TemporaryProfileBackupTask implements Runnable {

	private SyncrifyClient client;
	private final File sourceFile;
	private final File targetFile;
	private final boolean flag;
	private final BackupJob includedFiles;

	TemporaryProfileBackupTask(SyncrifyClient client, File sourceFile,
			File targetFile, boolean flag, BackupJob includedFiles) {
		super();
		this.client = client;
		this.sourceFile = sourceFile;
		this.targetFile = targetFile;
		this.flag = flag;
		this.includedFiles = includedFiles;
	}

	@Override
	public final void run() {
		 SyncrifyClient.backupWithTemporaryProfile(client, this.sourceFile, this.targetFile, this.flag, this.includedFiles);
	}
}
