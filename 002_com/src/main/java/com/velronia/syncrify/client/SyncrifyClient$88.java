/*
 * Runnable that holds a source file, a target file, a flag and a backup job, and when run passes
 * them unchanged, together with the client, to SyncrifyClient.access$10100.
 */
package com.velronia.syncrify.client;

import java.io.File;

final class SyncrifyClient$88 implements Runnable {
	private SyncrifyClient client;
	private final File file;
	private final File targetFile;
	private final boolean flag;
	private final BackupJob job;

	SyncrifyClient$88(SyncrifyClient client, File file, File targetFile, boolean flag, BackupJob job) {
		this.client = client;
		this.file = file;
		this.targetFile = targetFile;
		this.flag = flag;
		this.job = job;
	}

	@Override
	public final void run() {

		SyncrifyClient.access$10100(client, file, targetFile, flag, job);
	}
}
