/*
 * Background loop that sleeps and then pings, stopping early when the pinger is stopped or the
 * thread is interrupted.
 */
package com.velronia.syncrify.client;

import com.velronia.logging.Logger2;

final class ServerPingTask implements Runnable {

	private ServerPinger client;

	ServerPingTask(final ServerPinger pinger) {
		this.client = pinger;
	}

	public final void run() {
		// retries=5 gives (60/5)*48 = 576 rounds of five minutes each, about 48 hours.
		int randomSleep = (60/client.retries)*48;
		for ( int x=0; x<randomSleep; x++ ) {
			if ( client.stopped ) {
				return;
			}

			try {
				Thread.sleep( 60000L * (long)client.retries );
			} catch (InterruptedException e) {
				Logger2.log( Logger2.DEBUG, "ServerPinger", "Sleeper thread intrupted" );
				return;
			}
			client.ping();
		}
	}
}
