/*
 * Background task started by DRFileCopyRequest for option bit 16: after a two-second pause it
 * copies the DR patches folder into the relative patches folder, deletes the source and exits the
 * application.
 */
package com.velronia.syncrify.protocol;

import com.velronia.archive.CommonUtils;
import com.velronia.logging.ActivityLog;
import com.velronia.cache.ApplicationExiter;
import com.velronia.syncrify.dr.DRBackupJob;
import java.io.File;
import java.io.IOException;

/**
 * Copies files from the patchesDR folder to the patches folder and restarts
 * the application.
 */
final class PatchRunnable implements Runnable {

	private DRFileCopyRequest owner;

	PatchRunnable(DRFileCopyRequest con) {
		this.owner = con;
	}

	@Override
	public final void run() {
		CommonUtils.sleepQuietly(2000);

		// Copy all files from patchesDR to patches
		DRBackupJob.getInstance();
		final File patchesDr = DRBackupJob.getPatchesDir();

		// Relative path, resolved against the process working directory.
		final File patchesDir = new File("patches");

		try {
			// PatchFileFilter keeps AppLauncher.jar and done.dat out of the copy.
			int totalCopied = CommonUtils.copyDirectory(patchesDr, patchesDir, new PatchFileFilter(owner), false);
			ActivityLog.log(ActivityLog.INFO, owner, "Total files copied from patchesDR " + totalCopied);
			CommonUtils.deleteRecursively(patchesDr);

			// Finally restart
			ActivityLog.log(ActivityLog.INFO, owner, "Restart Syncrify slave after applying a new patch");
			ApplicationExiter.getInstance().exit("");
		} catch (IOException e) {
			// On a copy failure the patchesDR folder stays and no exit happens.
			ActivityLog.log(ActivityLog.ERROR, owner, "Unable to copy files from patchesDR to patches. " + e.getMessage());
		}
	}
}
