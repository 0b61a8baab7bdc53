/*
 * Runs as a background thread over a pool's connection traces. Every two minutes it logs and
 * force-returns connections leased for longer than twice the pool's leak timeout.
 * releaseConnection then records a returning trace, so later passes skip that connection.
 */
package com.velronia.commons.util.database;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.util.Enumeration;

final class LeakDetector implements Runnable
{
    private ConnectionPool pool;

	LeakDetector(ConnectionPool pool)
    {
        this.pool = pool;
    }

    @Override
    public final void run()
    {
        while (true)
        {
        	try
            {
                // An interrupt only cuts this pause short, and the loop keeps running.
                Thread.sleep(120 * 1000);
            }
        	catch (InterruptedException ex)
        	{
        	}

            Enumeration enumeration = pool.connectionTraces.keys();

            while (enumeration.hasMoreElements())
            {
                Connection temp = (Connection)enumeration.nextElement();

                ConnectionTrace ct = pool.connectionTraces.get(temp);
                if (ct.state != ConnectionTrace.RETURNING)
                {
                    // With the default timeout of 1,800,000 ms, the shift doubles it to 3,600,000
                    // ms, so a lease older than one hour is reported here.
                    if (ct.timestamp < System.currentTimeMillis() - (ConnectionPool.leakTimeout << 1))
                    {
                        LoggingFW.log(LoggingFW.ERROR, "LEAK_DETECTOR", "DB Connection leak encountered. Parameters = "+((ct.parameters == null) ? "Not provided" : ct.parameters)+"\n\nStack trace = \n\n"+ct.stackTrace);
                    }

                       if (ct.timestamp < System.currentTimeMillis() - (ConnectionPool.leakTimeout << 1))
                       {
                           LoggingFW.log(LoggingFW.WARN, "LEAK_DETECTOR", "Forcefully returning a connection back to the pool.");
                           pool.releaseConnection(temp);
                       }
                }
            }
        }
    }
}
