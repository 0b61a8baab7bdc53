/*
 * Processes the target selected in SyncrifyClient. A directory is walked by processFolder, which
 * writes into a temporary log file, and the counts and timing then go to onFileCopied; anything
 * else goes to processFile. The client's operationState is -2 while the work runs and -1
 * afterwards.
 */
package com.velronia.syncrify.client;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.tree.TreePath;

final class BackupLogTask implements Runnable {

    private final File target;

    private final TreePath path;

    private SyncrifyClient client;

    BackupLogTask(final SyncrifyClient param, final File target, final TreePath path) {
        this.client = param;
        this.target = target;
        this.path = path;
    }

    @Override
    public final void run() {
        // The password is read only when the checkbox is ticked; otherwise enteredPassword keeps
        // its earlier value until it is cleared at the end.
        if (this.client.usePasswordCheckBox.isSelected()) {
            this.client.enteredPassword = new String(this.client.passwordField.getPassword());
        }
        this.client.operationState = -2;
        // The folder branch needs a path that exists and is not a plain file, so a missing path
        // also goes to processFile.
        if (!this.target.isFile() && this.target.exists()) {
            final long currentTimeMillis = System.currentTimeMillis();
            SyncrifyClient.setControlsEnabled(this.client, false, false);
            this.client.progressBar.setMaximum(100);
            DataOutputStream stream = null;
            File logFile = null;
            try {
                logFile = com.velronia.archive.TempFileManager.getInstance().newTempFile("sLog");
                stream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(logFile)));
            } catch (IOException ex) {
                com.velronia.logging.ActivityLog.log(40000, this, ex.getMessage(), ex);
            }
            TransferResult result = SyncrifyClient.processFolder(this.client, this.path, this.target, stream, 1, 1);
            final long currentTimeMillis2 = System.currentTimeMillis();
            SyncrifyClient.setControlsEnabled(this.client, true, false);
            try {
                // The stream is null if the temp file could not be opened; close is skipped then.
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException ex2) {
            }
            // Elapsed time is the difference of the two clock readings: a start of 1000 ms and an
            // end of 4000 ms give 3000. logFile is null if the temp file could not be created.
            this.client.onFileCopied(result.processedCount, result.errorCount, currentTimeMillis2 - currentTimeMillis, logFile);
        } else {
            SyncrifyClient.processFile(this.client, this.path, this.target);
        }
        this.client.operationState = -1;
        this.client.enteredPassword = "";
    }
}
