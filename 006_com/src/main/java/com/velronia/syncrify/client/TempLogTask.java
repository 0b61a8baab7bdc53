/*
 * Restores the item at a tree path. With encryption selected it first copies the password from the
 * field, and seedOffset is -2 while the work runs. An existing folder is walked into a temporary
 * log that goes to finishRestore with the elapsed time; anything else goes to restoreFile.
 * Afterwards seedOffset returns to -1 and the password is cleared.
 */
package com.velronia.syncrify.client;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.tree.TreePath;

import com.velronia.common.util.logging.LogWriter;

final class TempLogTask implements Runnable {

	private SyncrifyClient client = null;
	private final File file;
	private final TreePath path;

	TempLogTask(SyncrifyClient client, File file, TreePath path) {
		this.client = client;
		this.file = file;
		this.path = path;
	}

	public void run() {

		if (client.encryptionCheck.isSelected()) {
			client.encryptionPassword = new String(client.encPasswordField.getPassword());
		}
		client.seedOffset = -2;

		/*
		 * An existing folder is restored through a temporary log, anything else directly
		 */
		if (!file.isFile() && file.exists()) {

			// The timing covers only the walk that writes the temporary log, and finishRestore
			// receives the elapsed milliseconds.
			long startTime = System.currentTimeMillis();
			client.updateUiOnFolderStateChange(false, false);

			client.progressBar.setMaximum(100);
			
			DataOutputStream dos = null;
			File tempLogFile = null;
			try {
				// A null suffix gives the temporary file the default ".tmp" suffix.
				tempLogFile = File.createTempFile("sLog", null);
				dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempLogFile)));
			} catch (IOException e) {
				LogWriter.log(40000, this, e.getMessage(), e);
			}
		    
		    // Walk through the hierarchy and make temp log
			Bounds bounds = client.printRestoreFileFullTreePath(path, file, dos, 1, 1);

    	    long endTime = System.currentTimeMillis();
    	    client.updateUiOnFolderStateChange(true, false);
            try {
            	dos.close();
            } catch (IOException ioe) {}
            client.finishRestore(bounds.upper, bounds.lower, endTime - startTime, tempLogFile);
		    // Deletion is deferred to JVM exit, so the log is still on disk after finishRestore
		    // returns.
		    tempLogFile.deleteOnExit();
			
		} else{
			// Reached for plain files and for paths that do not exist.
			client.restoreFile(path, file);
		}
		client.seedOffset = -1;
		client.encryptionPassword = "";
	}
}
