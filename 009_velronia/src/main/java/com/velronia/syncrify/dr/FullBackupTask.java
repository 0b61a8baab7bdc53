/*
 * Runs a full DR backup on its own thread, to every slave when the target is null or to the one
 * named slave. The start time is stored in the owner's backupStartTimes under the target while the
 * backup runs.
 */
package com.velronia.syncrify.dr;

import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;

final class FullBackupTask implements Runnable {

	private DrBackupManager owner = null;
	private final String target; 

	FullBackupTask(DrBackupManager owner, String target) {
		this.owner = owner;
		this.target = target;
	}

	@Override
	public final void run() {
		
		long start = System.currentTimeMillis();
		
		// Register the DR backup start time. Unique ID is server name
		owner.backupStartTimes.put(target, new Long(start));
		
		try {
			if(target == null) {
				LoggingFW.log(LoggingFW.INFO, this, "Performing a full backup to every slave");
				owner.backupToAllSlaves();
				LoggingFW.log(LoggingFW.INFO, this, "Full backup to every slave completed in " + GenericUtils.formatDuration(System.currentTimeMillis() - start));
			} else {
				LoggingFW.log(LoggingFW.INFO, this, "Performing a full backup to " + target);
				owner.backupToSlave(target);
				LoggingFW.log(LoggingFW.INFO, this, "Full backup to " + target + " completed in " + GenericUtils.formatDuration(System.currentTimeMillis() - start));
			}
		} catch(Throwable t) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to perform a full backup to DR. " + t.getMessage());
		}

		// This runs after the catch, so the entry is cleared even when the backup throws, and
		// startFullBackup can then start a new one for this target.
		owner.backupStartTimes.remove(target);
	}
}
