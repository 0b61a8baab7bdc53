package com.velronia.syncrify.client;

import java.io.File;

import javax.swing.tree.TreePath;

final class BackupPathRunnable implements Runnable {
	
	private SyncrifyClient client;
	private final File file;
	private final TreePath path;

	BackupPathRunnable(SyncrifyClient client, File file, TreePath path) {
		this.client = client;
		this.file = file;
		this.path = path;
	}

	public void run() {
		// -2 marks a backup running on a path; it is set back to -1 when the work ends.
		client.progressOffset = -2;
		
		// If this is a single file, proceed with it
		if (this.file.isFile())
			SyncrifyClient.backupSelectedFile(client, this.path, this.file);
		
		// Folder backup
		else {
			long start = System.currentTimeMillis();

			// Controls are turned off only for folders; single files go through
			// backupSelectedFile.
			SyncrifyClient.setControlsEnabled(client, false, false);  // Disable the controls during the folder backup
			StringBuffer sb = new StringBuffer(32000);
			
			// The percentage scale is fixed to 0 to 100 before the walk reports progress.
			client.progressBar.setMaximum(100);
			Tally tally = SyncrifyClient.backupPath(client, this.path, this.file, sb, 1, 1);
			long end = System.currentTimeMillis();

			// Show the result of this operation. 
			SyncrifyClient.setControlsEnabled(client, true, false);
			// Reports the counts and the elapsed time in milliseconds gathered by the walk.
			SyncrifyClient.reportResult(client, tally.total, tally.done, (end - start), sb);
		}
		client.progressOffset = -1;
	}

}
