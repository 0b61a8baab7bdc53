package com.velronia.commons.util.pool;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.util.Enumeration;

/**
 * 
 * A thread to detect possible leaks in Database connections
 *  
 * 
 */
final class LeakDetector implements Runnable {
	
	private ConnectionPool pool = null ;

	/**
	 * Constructor with default access
	 */
	LeakDetector(ConnectionPool pool) {
		
		this.pool = pool ;
		
	}

	/**
	 * Periodically checks the leases of the pool and reclaims
	 * connections that have been held for too long
	 */
	@ Override public final void run() {
		
		// Forever and ever!
		while ( true ) {
			
			// sleep for sometime
			try {
				// Checks leases every two minutes. An interrupt only cuts the current sleep short
				// and does not stop the thread.
				Thread.sleep( 2 * 60 * 1000 ) ;
			} catch (InterruptedException ie ) {
			}

			Lease lease = null ;
			
			
			Enumeration e = pool.leases.keys() ;
			while (e.hasMoreElements()) {
				
				Connection co = (Connection) e.nextElement() ;
				// A lease removed after the keys were enumerated gives null here.
				lease = (Lease) pool.leases.get(co) ;
				

				
				if ( lease.state != Lease.NOT_USED) {

					// The timeout is doubled by the shift, so with the default of 30 minutes a
					// lease is flagged after 60 minutes.
					if (lease.timestamp < System.currentTimeMillis() - (ConnectionPool.leakTimeoutMs << 1)) {
						LoggingFW.log( LoggingFW.ERROR, "LEAK_DETECTOR", "DB Connection leak encountered. Parameters = " + (lease.parameters == null ? "Not provided" : lease.parameters) + "\n\nStack trace = \n\n" + lease.stackTrace  ) ;
					}
	
					// The same test as above: every leak that gets logged is also forcibly
					// released, even while its borrower may still be using the connection.
					if (lease.timestamp < System.currentTimeMillis() - (ConnectionPool.leakTimeoutMs << 1)) {
						LoggingFW.log( LoggingFW.WARN, "LEAK_DETECTOR", "Forcefully returning a connection back to the pool." ) ;
						pool.releaseConnection(co) ;
					}
				
				}
				

			}
			
		}
		
	}

}
