/*
 * Restores the selected tree path. An existing path that is not a regular file goes through
 * restorePath with controls disabled and a temporary log; anything else goes to restoreSingleFile.
 * restoreState is -2 during the work and -1 afterwards, and restorePassword is emptied at the end.
 */
package com.velronia.syncrify.client;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.tree.TreePath;

import logging.Logger;
import app.crypt.TempFileManager;

final class RestoreSelectedTask2 implements Runnable {
	
	private SyncrifyClient client;
	private final File file;
	private final TreePath path;

	RestoreSelectedTask2(SyncrifyClient client, File file,
			TreePath path) {
		super();
		this.client = client;
		this.file = file;
		this.path = path;
	}

	@Override
	public final void run() {
	
		if (this.client.encryptCheckBox.isSelected()) {
			// The password is copied from the field only when encryption is ticked; otherwise
			// restorePassword keeps whatever value it already held.
			this.client.restorePassword = new String(this.client.passwordField.getPassword());
		}

		this.client.restoreState = -2;
		
		if (!file.isFile() &&  file.exists()) {
			long start = System.currentTimeMillis();
			
			SyncrifyClient.enableControls(this.client, false, false);
			this.client.progressBar.setMaximum(100);
			
			// Temporary log of the restore
			DataOutputStream out = null;
			File logFile = null;
			try {
			    logFile = TempFileManager.getInstance().createTempFile("sLog");
			    out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(logFile)));
			} catch (IOException e) {
				Logger.log(Logger.ERROR, this, e.getMessage(), e);
			}
			
			IntPair result = SyncrifyClient.restorePath(this.client, path, file, out, 1, 1);

			long end = System.currentTimeMillis();
			SyncrifyClient.enableControls(this.client, true, false);	// Complete
			
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {}
			}
	        
	        // The two counts from the result are passed along with the elapsed time in
	        // milliseconds and the log file, which may be null.
	        this.client.restoreCompleted(result.high, result.low, end - start, logFile);
		} else {
			SyncrifyClient.restoreSingleFile(this.client, path, file);
		}
		this.client.restoreState = -1;
		this.client.restorePassword = "";
	}
}
