package com.velronia.syncrify.client;

import com.velronia.archive.CommonUtils;
import com.velronia.logging.Logger2;

final class TimeoutWatchdog implements Runnable {
	private final long startTime;

	/**
	 * @param startTime
	 */
	TimeoutWatchdog(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * Continuously check for time out condition and terminate the application if it hasn't 
	 * ended normally and still lingering around for too long
	 */
	public final void run() {
		while (true) {
			// terminateTimeout is in minutes; e.g. 30 gives 1,800,000 ms after startTime. Checked
			// every 30 s.
			if ((startTime + (SyncrifyClient.terminateTimeout * 60000L)) < System.currentTimeMillis()) {
				if (ClientStatusManager.getInstance().isConnected()) {
					// While connected, it first asks the client to stop and allows 120 s for that
					// before exiting anyway.
					ClientStatusManager.getInstance().markStopped(true);
					Logger2.log(20000, this, "Sent to a message to abort client due to timeout");
					try {
						Thread.sleep(120000L);
					} catch (InterruptedException e) {
					}
					Logger2.log(20000, this, "Waited two minutes for the client to abort without success.");
				}
				Logger2.log(20000, this, "Terminating due to timeout. Start time: " + CommonUtils.formatDateTime(startTime));
				// Exits with status 0 even though the run was cut short.
				System.exit(0);
			}
			try {
				Thread.sleep(30000L);
			} catch (InterruptedException e) {
			}
		}
	}
}
