/*
 * Records whether a pooled connection is leased; a USED lease also keeps its creation time and the
 * creating call stack, which the leak detector checks against the timeout and logs.
 */
package com.velronia.commons.util.pool;

import java.io.PrintWriter;
import java.io.StringWriter;

final class Lease
{
	static final int NOT_USED = 2 ;

	static final int USED     = 1 ;

	long timestamp = 0l ;

	String stackTrace ;

	int state ;

	String parameters ;

	Lease(ConnectionPool pool, int lease) {

		// Builds a lease in the given state with no parameters.
		this(pool, lease, null);

	}

	Lease(ConnectionPool pool, int lease, String stParameters) {

		state = lease;
		parameters = stParameters;
		// Other states leave timestamp at zero and stackTrace null.
		if (lease == USED) {

			timestamp = System.currentTimeMillis() ;

			// The Throwable is never thrown; printing it captures who took the connection.
			Throwable tr = new Throwable() ;
			tr.fillInStackTrace() ;
			StringWriter sw = new StringWriter() ;

			tr.printStackTrace(new PrintWriter(sw)) ;
			stackTrace = sw.toString() ;

		}

	}

}
