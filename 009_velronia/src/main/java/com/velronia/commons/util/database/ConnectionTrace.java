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
     * The state argument is ignored; this always builds a RETURNING trace without a timestamp or
     * stack trace.
     */
    ConnectionTrace(ConnectionPool pool, int connection)
    {
        this(pool, RETURNING, null);
    }

    ConnectionTrace(ConnectionPool pool, int connection, String p)
    {
        this.state = connection;
        this.parameters = p;

        if (connection == LEASING)
        {
            this.timestamp = System.currentTimeMillis();
            // The stack trace records where the connection was borrowed, so a leak report points
            // to the borrower.
            Throwable exception = new Throwable();
            exception.fillInStackTrace();
            StringWriter sw = new StringWriter();
            exception.printStackTrace(new PrintWriter(sw));
            stackTrace = sw.toString();
        }
    }
}
