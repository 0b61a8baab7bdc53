package com.velronia.syncrify.dr;

import com.velronia.commons.util.GenericUtils;

/**
 * Every 10 minutes check to see if there are any pending backup
 * operations, if they are, then execute them.
 */
final class PeriodicBackupTask implements Runnable {

	private DrBackupManager owner = null;

	PeriodicBackupTask(DrBackupManager owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		
		// This loop never ends; each call to startPeriodicBackup adds another permanent thread.
		while(true) {
			// Check if there are any pending operations
			// In the mean time, any new operations may be added - that will be taken care
			// of on the next iteration
			GenericUtils.sleep(10 * 60 * 1000); // Wake up every 10 minutes
			while(!owner.pendingJobs.isEmpty()) {
				DrJob job = (DrJob)owner.pendingJobs.dequeue();
				// If the folder is still busy, it is queued again, and this inner loop keeps
				// retrying until the queue drains.
				owner.backupFolder(job.getName(), job.getServerName(), true);
			}
		}
	}
}
