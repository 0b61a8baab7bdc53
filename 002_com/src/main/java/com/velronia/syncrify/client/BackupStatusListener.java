/*
 * Implements the backup listener callbacks for running a backup without a user interface: errors
 * and info messages go to the logger, the other progress callbacks do nothing, and both abort
 * queries answer false. runBackup builds a quiet BackupRunner wired back to this listener, takes
 * the profile lock, runs the backup and releases the lock. It also records in a flag whether the
 * run ended with a negative code after the runner reported itself cancelled.
 */
package com.velronia.syncrify.client;

import java.io.File;

import com.velronia.logging.Logger2;

public final class BackupStatusListener
  implements BackupListener
{
  /**
   * Cleared at the start of each runBackup call and set only when the runner returns a negative
   * code and reports itself cancelled; read through isLockFailed.
   */
  private boolean lockFailed;

  @Override
  public final void backupCompleted(int status, long timeElapsed, int licenseType, int emailFlag, String errorRecipient) {}

  @Override
  public final void decrementThreadCount() {}

  @Override
  public final void displayError(String message) {
    Logger2.log(Logger2.ERROR, this, message);
  }

  @Override
  public final void displayInfoMessage(String message) {
    Logger2.log(Logger2.INFO, this, message);
  }

  @Override
  public final void displayStatus(String message) {}

  @Override
  public final void fileProcessed(String filePath, int actionType, long bytesTransferred) {}

  @Override
  public final int getPreferredHostIndex() {
    return 0;
  }

  @Override
  public final void incrementThreadCount() {}

  public final boolean isLockFailed() {
    return this.lockFailed;
  }

  @Override
  public final boolean isBackupAborted() {
    return false;
  }

  @Override
  public final boolean isRestoreAborted() {
    return false;
  }

  @Override
  public final void restoreCompleted(int totalFiles, int completedSuccessfully, long timeSpent, File backupLogFile) {}

  @Override
  public final void setLogFile(File logFile) {}

  public final void runBackup(ClientProfile oneProfile, File selectedFileOrFolder, File topLevelFolderForSelectedFolder, boolean singleFolderBackupRecursive) {
    BackupRunner runner = new BackupRunner(this);
    // The runner was handed this listener, so its callbacks land in the methods of this class;
    // quiet mode is set before it runs.
    runner.quietMode = true;

    this.lockFailed = false;

    if (oneProfile.isValid()) {
      // The argument is true only when both a selected item and its top-level folder are given; on
      // failure, the lock file's age decides whether to give up or carry on.
      if (!oneProfile.acquireLock(selectedFileOrFolder != null && topLevelFolderForSelectedFolder != null)) {
        Logger2.log(Logger2.ERROR, this,
            "Unable to lock profile " + oneProfile.getProfileName());

        File lockFile = oneProfile.getLockFile();

        // A lock younger than three hours is still considered valid
        if (lockFile.lastModified() > System.currentTimeMillis() - 10800000L) {
          // The failure is logged through displayError and reported through backupCompleted with
          // status -1, and the return skips both the run and the lock release. An older lock file
          // falls through, so the backup runs even though acquireLock returned false.
          displayError(Messages.getInstance().getFormatted("ERROR_UNABLE_2_LOCK", lockFile.getAbsolutePath()));
          backupCompleted(-1, 0L, -1, oneProfile.getEmailFlag(), "");

          return;
        }
      }
      int errorCode = runner.runBackup(oneProfile, selectedFileOrFolder, topLevelFolderForSelectedFolder, singleFolderBackupRecursive);
      if (errorCode < 0 && runner.isCancelled()) {
        this.lockFailed = true;
      }

      // Reached after every run, whatever its error code; a failed release is only logged.
      if (!oneProfile.releaseLock()) {
        Logger2.log(Logger2.ERROR, this, "Unable to release profile lock for: " + oneProfile.getProfileName());
      }
    } else {
      Logger2.log(Logger2.ERROR, this,
          String.valueOf(oneProfile.getProfileName()) + " is NOT a valid profile");
      // Unlike the lock-failure path, this passes 0 as the email flag instead of the profile's
      // own.
      backupCompleted(-1, 0L, -1, 0, "");
    }
  }

  @Override
  public final void updateCurrentlyRunningBackupIndex(int index) {}

  @Override
  public final void updatePercentComplete(int percentComplete) {}
}
