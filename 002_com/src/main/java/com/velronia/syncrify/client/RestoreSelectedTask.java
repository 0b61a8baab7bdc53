/*
 * Restores the selected tree path. A file, or a path that no longer exists locally, goes through
 * restoreSingleFile. An existing folder is restored with the controls disabled, a temporary log
 * and a timer, and the outcome is then reported through restoreCompleted. restoreState is set to
 * -2 while the run is active and to -1 after it.
 */
package com.velronia.syncrify.client;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.tree.TreePath;

import app.crypt.TempFileManager;
import com.velronia.logging.Logger2;

final class RestoreSelectedTask implements Runnable {
	private SyncrifyClient client;
	private final File file;
	private final TreePath path;

	RestoreSelectedTask(SyncrifyClient client, File file, TreePath path) {
		this.client = client;
		this.file = file;
		this.path = path;
	}

	@Override
	public final void run() {

		if (client.encryptCheckBox.isSelected()) {
			// The typed password is copied only when encryption is ticked, and it is reset to an
			// empty string at the end.
			client.restorePassword = new String(client.passwordField.getPassword());
		}

		// Sets restore process start
		client.restoreState = -2;

		if (file.isFile() || !file.exists()) {

			SyncrifyClient.restoreSingleFile(client, path, file);

		} else {

			long stime = System.currentTimeMillis();

			// Disable components of the Local Target GUI
			SyncrifyClient.enableControls(client, false, false);

			client.progressBar.setMaximum(100);

			// Temporarily save the restore log into a file
			DataOutputStream backupLogWriter = null;
			File backupLogTempFile = null;
			try {
				backupLogTempFile = TempFileManager.getInstance().createTempFile("sLog");
				// If the log file cannot be created, the writer handed to restorePath stays null.
				backupLogWriter = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(backupLogTempFile)));
			} catch (IOException ex) {
				Logger2.log(Logger2.ERROR, this, ex.getMessage(), ex);
			}

			// Start Restore process
			IntPair results = SyncrifyClient.restorePath(client, path, file, backupLogWriter, 1, 1);
			// totalTime is in milliseconds and covers only restorePath.
			long totalTime = System.currentTimeMillis() - stime;

			// Enable components of the Local Target GUI
			SyncrifyClient.enableControls(client, true, false);

			try {
				if (backupLogWriter != null) {
					// The log is closed before restoreCompleted receives the file, so buffered
					// lines reach disk first.
					backupLogWriter.close();
				}
			} catch (IOException ex) {
			}

			client.restoreCompleted(results.high, results.low, totalTime, backupLogTempFile);
		}

		// Setting restore process has ended.
		client.restoreState = -1;

		client.restorePassword = "";
	}
}
