/*
 * Keeps pooled database connections alive by pinging them every five minutes in an endless loop,
 * on a thread named "SyncrifyDBPing".
 */
package com.velronia.syncrify;

import com.velronia.commons.util.database.ConnectionPool;
import com.velronia.commons.util.logging.LoggingFW;

final class DbPingTask implements Runnable {

	DbPingTask(Ignition x) {
	}

	@Override
	public final void run() {
		Thread.currentThread().setName("SyncrifyDBPing");
		while (true) {
			// After going to sleep, ping the database
			try {
				// 300000 ms is 5 minutes; an interrupt only cuts the sleep short, so the ping runs
				// early and the loop carries on.
				Thread.sleep(300000);
			} catch (InterruptedException e) {
			}
			ConnectionPool.getInstance().pingConnections();
			LoggingFW.log(10000, this, "Pinging Database");
		}
	}
}
