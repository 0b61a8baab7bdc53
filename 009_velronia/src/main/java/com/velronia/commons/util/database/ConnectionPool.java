package com.velronia.commons.util.database;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 *
 * <CODE>ConnectionPool</CODE> keeps a set of JDBC connections to a single database. Idle connections are
 * checked with an alive query before they are handed out, and a background <CODE>LeakDetector</CODE>
 * reclaims connections that have been borrowed for too long.<P>
 */

public class ConnectionPool
{
    /**
     * Process-wide singleton; create builds it once, and later calls return it even when their
     * arguments differ.
     */
    private static ConnectionPool instance = null;

    protected static boolean loadDriver = true;
    private Hashtable<Connection, Boolean> connections = null;
    protected Hashtable<Connection, ConnectionTrace> connectionTraces = null;
    private String url;
    private String user;
    private String password;
    private int initialSize;
    private int maxSize;
    private int activeCount = 0;
    private int spareCount = 0;
    /**
     * Milliseconds: 30 * 60 * 1000 = 1,800,000, which is 30 minutes.
     */
    protected static long leakTimeout = 30 * 60 * 1000;

    private String aliveQuery = "select 'Hello world'";
    /**
     * A string literal is interned, so every pool instance shares this monitor; releaseConnection
     * locks on connections instead.
     */
    private String lockName = "MutexObject";

    /**
     *
     * Returns a singleton instance of the <CODE>ConnectionPool</CODE> object that may have been created
     * earlier.
     * @return An object of <CODE>ConnectionPool</CODE> if one has been created earlier using the <CODE>
     * create</CODE> method. It returns <CODE>null</CODE> if the <CODE>create</CODE> method was not called
     * earlier.
     */
	public static ConnectionPool getInstance(){ return instance; }

    /**
     *
     * Creates an instance of a <EM>database connection pool</EM> at the indicated database <CODE>url</CODE>
     * and a particular <CODE>driverName</CODE>.
     * @param url The URL of the database
     * @param user The user name for which connection is to be established
     * @param password The password for the user name
     * @param driverClass A fully qualified name of the driver class
     * @param initialConnections Not used; the pool starts with one connection
     * @param maxConnections Not used; the pool grows by one connection at a time
     * @param aliveQuery A query such as "select Hello world from dual" to make sure that the underlying connection had been fine. If problems are encountered it tries to re-establish the connection
     * @throws ClassNotFoundException When it is not able to locate the driver class
     * @throws SQLException When it is not able to establish the connection
     */

    public static ConnectionPool create(String url, String user, String password, String driverClass,
                                         int initialConnections, int maxConnections, String aliveQuery)
    throws ClassNotFoundException, SQLException
    {
    	// Not synchronized, so two threads calling create at the same time can each build a pool
    	// and start a leak detector.
    	if (instance == null)
        {
        	// Both sizes are forced to 1, so the pool starts with one connection and grows by one
        	// when it is exhausted.
        	instance = new ConnectionPool(url, user, password, driverClass, 1, 1);
        	instance.aliveQuery = aliveQuery;
        }
        return instance;
    }

    /**
     *
     * Sets the leak timeout to 48 hours; the given value is not used.
     *
     */

    public static void setLeakTimeout(int timeout)
    {
        // 48 * 60 * 60000 = 172,800,000 ms, which is 48 hours.
        leakTimeout = 48 * 60 * 60000;
    }

    /**
     *
     * Creates an instance of this class and sets up the pool.
     * @param url The URL of the database
     * @param user The user name for which connection is to be established
     * @param password The password for the user name
     * @param driverClass A fully qualified Java driver class name, e.g. sun.jdbc.odbc.JdbcOdbcDriver
     * @param initialConnections The number of initial connections to be established
     * @param maxConnections The number of connections added when no idle connection is available
     * @throws ClassNotFoundException When it is not able to locate the driver class
     * @throws SQLException When it is not able to establish the connection
     */

    protected ConnectionPool(String url, String user, String password, String driverClass,
                                         int initialConnections, int maxConnections)
    throws ClassNotFoundException, SQLException
    {
    	if (loadDriver)
        {
            // Load the JDBC driver class
            Class.forName(driverClass);
        }

        this.url = url;
        this.user = user;
        this.password = password;
        this.maxSize = maxConnections;
        this.initialSize = initialConnections;

        // Create a Hashtable of connections
        connections = new Hashtable<Connection, Boolean>(51);

        connectionTraces = new Hashtable<Connection, ConnectionTrace>(51);

        // A failed connection here throws from the constructor before the leak detector thread is
        // started.
        fillPool();

        LeakDetector detector = new LeakDetector(this);
        // This thread is not a daemon and its loop never ends, so it keeps the JVM alive.
        Thread th = new Thread(detector);
        th.start();
    }

    private void fillPool() throws SQLException
    {
        Connection con = null;

        for (int i = 0; i < initialSize; i++)
        {
            con = DriverManager.getConnection(url, user, password);
            setIsolationLevel(con);
            connections.put(con, Boolean.FALSE);
        }
        // Trace data configured only when a connection is borrowed
    }

    /**
     *
     * Returns the number of database connections that have been established.
     * @return The number of connections in this pool.
     */

    public final int getConnectionCount()
    {
        return connections.size();
    }

    /**
     *
     * Borrows a database connection from the pool; same as <CODE>borrowConnection(null)</CODE>.
     * @return A java.sql.Connection object that may be used to fetch a Statement object or use other
     * typical methods for the database connection.
     * @see #create
     */

    public final Connection getConnection() throws SQLException
    {
        return borrowConnection(null);
    }

    /**
     *
     * Borrows an idle database connection. When no idle connection exists, new connections are
     * added to the pool and the search is repeated.
     * @param parameters Not recorded; the connection trace stores no parameters.
     * @return A java.sql.Connection object that may be used to fetch a Statement object or use other
     * typical methods for the database connection.
     * @see ConnectionPool#create
     */

    public final Connection borrowConnection(String parameters) throws SQLException
    {
        try
        {
            Connection temp = null;
            while (true)
            {
                // The enumeration and the size are taken outside the lock, so they may already be
                // stale when the search begins.
                Enumeration<Connection> enumeration = connections.keys();
                int connectionCount = connections.size();
                LoggingFW.log(LoggingFW.DEBUG, this, "Total connection size = "+connectionCount);

                // Modify the keys/value in the Hashtable in a synchronized block
                synchronized(lockName)
                {
                    // search for a free connection
                    while(enumeration.hasMoreElements())
                    {
                        temp = enumeration.nextElement();

                        Boolean flag = connections.get(temp);

                        // An identity check against Boolean.FALSE; the map only stores the
                        // Boolean.TRUE and Boolean.FALSE constants, so it is valid here.
                        if(flag == Boolean.FALSE)
                        {
                            Statement stmt = null;
                            try
                            {
                                stmt = temp.createStatement();
                                LoggingFW.log(LoggingFW.DEBUG, this, "About to execute alive query: "+aliveQuery);
                                stmt.executeQuery(aliveQuery);
                                LoggingFW.log(LoggingFW.DEBUG, this, "Closing statement for alive query.");
                                stmt.close();
                            }
                            catch (Exception ex)
                            {
                                // stmt.close() can throw SQLException here, which escapes the
                                // catch block and is rethrown to the caller.
                                if (stmt != null) { stmt.close();}
                            	connectionTraces.remove(temp);
                                // Replace the broken connection with a new one
                                connections.remove(temp);
                                // The replacement connection goes through setIsolationLevel,
                                // like connections opened by fillPool and the growth loop.
                                temp = DriverManager.getConnection(url, user,password);
                                setIsolationLevel(temp);
                                LoggingFW.log(LoggingFW.WARN, this, "Reestablishing database connection due to an error. Error: "+ex.getMessage());
                            }
                            // The connection is marked in use and traced while the lock is still
                            // held, so no other borrower can take it.
                            connections.put(temp, Boolean.TRUE);
                            connectionTraces.put(temp, new ConnectionTrace(this, ConnectionTrace.LEASING, null));
        					activeCount++;
        					return (temp);
                        }
                    }
                }

                // No idle connection found: grow the pool and search again
                for (int i = 0; i < maxSize; i++)
                {
                    temp = DriverManager.getConnection(url, user,password);
                    setIsolationLevel(temp);
                    connections.put(temp, Boolean.FALSE);
                }
            }
        }
        catch (SQLException ex)
        {
            throw ex;
        }
    }

    /**
     *
     * Returns the number of connections obtained from this Connection Pool that are currently in use.
     * @return Number of connections in use
     */

    public final int countInUse()
    {
        int inUse = 0;
        Collection<Boolean> con = connections.values();
        for(Boolean b:con)
        {
            // Unboxes the stored flag; every value is a non-null Boolean.
            if(b)
            {
                inUse++;
            }
        }

        return inUse;
    }

    /**
     * Runs the alive query on every idle connection and drops connections that have been closed.
     */

    public final void pingConnections()
    {
        Connection temp = null;
        Enumeration<Connection> enumeration = connections.keys();
        int connectionCount = connections.size();
        LoggingFW.log(LoggingFW.DEBUG, this, "Total connection size = "+connectionCount);

        if (connectionCount <= 0)
        {
            return;
        }
        // Modify the keys/value in the Hashtable in a synchronized block
        synchronized(lockName)
        {
            while(enumeration.hasMoreElements())
            {
                temp = enumeration.nextElement();
              try
	            {

                // When isClosed throws, the error is logged and the connection still gets the
                // alive query below.
                if (temp.isClosed())
                {
                	connectionTraces.remove(temp);
                    // Drop the closed connection from the pool
                    connections.remove(temp);
                    continue;
                }
	            }
	            catch (SQLException ex)
	            {
	            	LoggingFW.log(LoggingFW.ERROR, this, ex.getMessage() );
	            }
              Boolean flag = connections.get(temp);

                if(flag == Boolean.FALSE)
                {
                    Statement stmt = null;
                    try
                    {
                        stmt = temp.createStatement();
                        LoggingFW.log(LoggingFW.DEBUG, this, "About to execute alive query: "+aliveQuery);
                        stmt.executeQuery(aliveQuery);
                        LoggingFW.log(LoggingFW.DEBUG, this, "Closing statement for alive query.");
                        stmt.close();
                    }
                    catch (SQLException ex)
                    {
                        if (stmt != null) { try { stmt.close(); } catch (SQLException ex2){} };
                        LoggingFW.log(LoggingFW.WARN, this, "DBPing resulted in an error: "+ex.getMessage());
                    }
                }
            }
        }
    }

    /**
     *
     * This method returns a database connection back to the pool after it
     * has been used.
     * @param temp A database connection that needs to be returned back to the pool
     * for another program to use it.
     */

    public final void releaseConnection(Connection temp)
    {
        Connection con;
        Enumeration enumeration = connections.keys();

        while(enumeration.hasMoreElements())
        {
            con = (Connection)enumeration.nextElement();
            // Matches by identity; a connection that is not in the pool changes nothing here, but
            // activeCount is still decremented.
            if(con == temp)
            {
                connectionTraces.put(con, new ConnectionTrace(this, ConnectionTrace.RETURNING));
                connections.put(con, Boolean.FALSE);
            	break;
            }
        }

        // Modify the keys/value in the Hashtable in a synchronized block
        synchronized(connections)
        {
	        // Can become negative when a connection is released more than once, for example by the
	        // leak detector and then by its owner.
	        activeCount--;
        }
    }

    private static void setIsolationLevel(Connection conn) throws SQLException
    {
    	// READ_UNCOMMITTED, READ_COMMITTED, REPEATABLE_READ, SERIALIZABLE

    	String tranIsolLevel = System.getProperty("dbtran.isolation.level", "USE_DEFAULT");
        // Values other than 0 to 3, including the default USE_DEFAULT, leave the driver's
        // isolation level untouched.
        if (tranIsolLevel.equals("0"))
    	{
    		conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
    		return;
    	}
        if (tranIsolLevel.equals("1"))
    	{
    		conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
    		return;
    	}
        if (tranIsolLevel.equals("2"))
    	{
    		conn.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
    		return;
    	}
        if (tranIsolLevel.equals("3"))
    	{
    		conn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
    		return;
    	}
    }

    public final void applyIsolationLevel()
    {
        Enumeration enumeration = connections.keys();
        try
        {
            while(enumeration.hasMoreElements())
            {
                Connection con = (Connection)enumeration.nextElement();
            	// The first failure stops the loop, so connections after it keep their previous
            	// isolation level.
            	setIsolationLevel(con);
            }
        }
        catch (SQLException ex)
        {
            LoggingFW.log(LoggingFW.ERROR, this, "Unable to set transaction isolation level. " + ex.getMessage() );
        }
    }
}
