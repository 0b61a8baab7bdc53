/*
 * Runs one file copy through the client and logs any failure. Afterwards, when a profile past the
 * first combo entry is selected, it resets the restore controls if that profile's file in the home
 * folder changed after the copy began.
 */
package com.velronia.syncrify.client;

import java.io.File;

import com.velronia.common.util.logging.LogWriter;

final class CopyFileTask implements Runnable {

	private SyncrifyClient client = null;
	private final File source;	
	private final File target;
	
	CopyFileTask(SyncrifyClient client, File source, File target) {
		this.client = client;
		this.source = source;
		this.target = target;
	}

	public void run() {
		// Taken before the copy so the timestamp check below can tell whether the profile file
		// changed during it.
		long startTime = System.currentTimeMillis();
		try {
			client.copyFile(source, target);
		} catch (Exception e) {
			LogWriter.log(40000, this, e.getMessage(), e);
		}
		// Index 0 is skipped, so only later combo entries lead to the file check.
		if (client.profileCombo.getSelectedIndex() > 0) {
			String selected = client.getSelectedProfile();
			long backupStartTime = startTime;

			File path = new File(HomeFolder.getInstance().getHomePath());
			File f = new File(path, selected + ".syncrify");
			if (f.exists() && f.lastModified() > backupStartTime) {
				this.client.resetControlsForRestore(false);
			}
		}
	}
	
}
