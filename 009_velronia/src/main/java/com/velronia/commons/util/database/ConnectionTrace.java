/*
 * Records when and from where a pool connection was leased, or marks it as returned, for the leak
 * detector to inspect.
 */
package com.velronia.commons.util.database;

import java.io.PrintWriter;
import java.io.StringWriter;

final class ConnectionTrace
{
    long timestamp;
    String stackTrace;
    int state;

    String parameters;

    final static int LEASING = 1, RETURNING = 2;

    /**
     * Builds a trace in the given state with no parameters.
     */
    ConnectionTrace(ConnectionPool pool, int state)
    {
        this(pool, state, null);
    }

    ConnectionTrace(ConnectionPool pool, int state, String parameters)
    {
        this.state = state;
        this.parameters = parameters;

        // Only a lease stamps the time and captures the caller's stack, while a returning trace
        // keeps timestamp 0 and a null stackTrace, which the detector skips by state.
        if (state == LEASING)
        {
            this.timestamp = System.currentTimeMillis();
            Throwable exception = new Throwable();
            exception.fillInStackTrace();
            StringWriter sw = new StringWriter();
            exception.printStackTrace(new PrintWriter(sw));
            stackTrace = sw.toString();
        }
    }
}
