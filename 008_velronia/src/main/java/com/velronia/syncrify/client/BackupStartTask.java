/*
 * Runs one unattended backup for the frame's profile and then ends the JVM. It loads the profile,
 * locks it, reads the optional -sF and -tF folder arguments and runs a BackupRunner in quiet mode,
 * with the frame as listener. Each failure path reports through backupCompleted or the activity
 * log. The lock is released after the run, and System.exit(0) follows every path, including
 * unexpected exceptions.
 */
package com.velronia.syncrify.client;

import java.io.File;

import com.velronia.logging.ActivityLog;

final class BackupStartTask implements Runnable {

    private BackupProgressFrame frame;

    BackupStartTask(final BackupProgressFrame frame) {
        this.frame = frame;
    }

    @Override
    public final void run() {
        try {
            this.frame.progressOffset = -1;
            this.frame.profile = new ClientProfile(this.frame.getProfileName());
            if (!this.frame.profile.isValid()) {
                this.frame.logBuffer.append(com.velronia.syncrify.client.Messages.getInstance().getString("ERROR_UNABLE_TO_READ_PROFILE"));
                // The fixed 20 ms and email option 0 go to backupCompleted, where option 0 always
                // passes the level check, so the failure report is mailed whenever the profile's
                // email switch is on.
                this.frame.backupCompleted(-1, 20L, -1, 0, "");
            } else {
                // Sets the divisor used by updateProgress before any progress can arrive.
                this.frame.fileCount = this.frame.profile.getIncludedObjects().size();
                final BackupRunner runner = new BackupRunner(this.frame);
                runner.quietMode = true;
                if (!this.frame.profile.acquireLock(false)) {
                    ActivityLog.log(ActivityLog.ERROR, this.frame, "Unable to lock profile " + this.frame.profile.getProfileName());
                    this.frame.backupCompleted(-1, 20L, -1, this.frame.profile.getEmailFlag(), "");
                } else {
                    File parentFolder = null;
                    File singleFolder = null;
                    // "-sF" and "-tF" each take the following argument as a file path.
                    for (int i = 0; i < this.frame.args.length; ++i) {
                        if (this.frame.args[i].equals("-sF") && i + 1 < this.frame.args.length) {
                            singleFolder = new File(this.frame.args[i + 1]);
                            ++i;
                        } else if (this.frame.args[i].equals("-tF") && i + 1 < this.frame.args.length) {
                            parentFolder = new File(this.frame.args[i + 1]);
                            ++i;
                        }
                    }
                    // If only one of the two arguments is given, the lock is freed and
                    // backupCompleted is not called, so no report is saved or sent.
                    if ((parentFolder == null && singleFolder != null) || (parentFolder != null && singleFolder == null)) {
                        ActivityLog.log(ActivityLog.ERROR, this.frame, "-sF and -tF command line arguments must be used together.");
                        this.frame.profile.releaseLock();
                    } else {
                        try {
                            runner.runBackup(this.frame.profile, singleFolder, parentFolder, true);
                        } catch (Throwable t) {
                            ActivityLog.log(ActivityLog.ERROR, this.frame, t.getMessage(), t);
                            // The message is written to logBuffer first, so it becomes part of the
                            // log that backupCompleted saves.
                            this.frame.displayStatus(String.valueOf(t.getMessage()));
                            this.frame.backupCompleted(-1, 20L, -1, this.frame.profile.getEmailFlag(), "");
                        }
                        if (!this.frame.profile.releaseLock()) {
                            ActivityLog.log(ActivityLog.ERROR, this.frame, "Unable to release profile lock for: " + this.frame.profile.getProfileName());
                        }
                    }
                }
            }
        } catch (Throwable t) {
            System.err.println(t.getMessage());
        }
        // The exit code is 0 whether the backup succeeded or not.
        System.exit(0);
    }
}
