/*
 * Runs an endless watchdog loop that checks every thirty seconds whether the timeout has passed
 * since the given start time. Once it has, the loop asks any running backup to abort, allows two
 * minutes, and then ends the whole process with exit code 0.
 */
package com.velronia.syncrify.client;

import logging.Logger;
import app.crypt.ClientUtils;

final class ClientTimeoutWatchdog implements Runnable {

	private final long startTime;

	ClientTimeoutWatchdog(long startTime) {
		super();
		this.startTime = startTime;
	}

	@Override
	public final void run() {
		while (true) {
			// This is recomputed on each pass, so a change to timeoutMinutes applies at the next
			// check; for example, 30 minutes gives 1,800,000 ms.
			long timeout = SyncrifyClient.timeoutMinutes * 60000L;
			if (this.startTime + timeout < System.currentTimeMillis()) {
				
				if (ClientStatus.getInstance().isBackupRunning()) {
					// If a backup is running, try stopping it and then wait for two minutes before terminating
					ClientStatus.getInstance().setAbort(true);
					Logger.log(Logger.INFO, this, "Sent to a message to abort client due to timeout");
					try {
						Thread.sleep(120000);
					} catch (InterruptedException e) {}
					Logger.log(Logger.INFO, this, "Waited two minutes for the client to abort without success.");
				}
				
				Logger.log(Logger.INFO, this,
						"Terminating due to timeout. Start time: " + ClientUtils.formatTime(this.startTime));
				System.exit(0);
			} 
			
			try {
				Thread.sleep(30000);
			} catch (InterruptedException e) { }
		}
	}
	
}
