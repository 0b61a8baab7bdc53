/*
 * Keeps pooled database connections alive by pinging them every five minutes in an endless loop on
 * a thread named SyncrifyDBPing; the first ping comes only after the first sleep.
 */
package com.velronia.syncrify;

import com.velronia.commons.util.database.ConnectionPool;
import com.velronia.commons.util.logging.LoggingFW;

final class DbPingTask implements Runnable {
	
	DbPingTask( Ignition ignition) {}
    
    @Override
    public final void run() {
        Thread.currentThread().setName( "SyncrifyDBPing");
        while ( true) {
            try { Thread.sleep(   PING_PERIOD_MS); } catch ( InterruptedException e) {}
            ConnectionPool.getInstance().pingConnections();
            LoggingFW.log( LoggingFW.DEBUG, this, "Pinging Database");
        }
    }
    
    /**
     * Every 5 minutes
     */
    private static final long PING_PERIOD_MS = 5 * 60 * 1000L;

}
