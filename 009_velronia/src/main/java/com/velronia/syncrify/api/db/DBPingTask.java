/*
 * Background thread for SyncrifyDBPool: each cycle sleeps five minutes, then pings the pool's
 * connections if pingEnabled is set, and it exits when closed is seen at the start of a cycle.
 */
package com.velronia.syncrify.api.db;

import com.velronia.commons.util.logging.LoggingFW;

/**
 * This class pings all connections in this pool periodically.
 */
final class DBPingTask implements Runnable {
	private SyncrifyDBPool pool = null;

	DBPingTask(SyncrifyDBPool cp) {
		pool = cp;
	}

	@Override
	public final void run() {

		Thread.currentThread().setName("SyncrifyDBPing");
		while (true) {

			if (pool.closed == true) {
				break;
			}

			try {
				Thread.sleep(5 * 60 * 1000); // 5 minutes
			} catch (InterruptedException ex) {
			}

			if (pool.pingEnabled) {
				pool.pingConnections();
				LoggingFW.log(LoggingFW.DEBUG, "SyncrifyDBPool", "Pinging Database");
			}

		}

	}

}
