package com.velronia.commons.util.pool;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Implements a connection pool for Database connection. Use
 * <code>getInstance</code> to get an instance of the connection
 * pool after calling <code>initialize</code> to initialize the
 * pool.
 * 
 * getConnection() returns a valid connection from the pool. When no
 * idle connection is available, the pool grows and the search is repeated.
 * 
 * Idle connections are tested before they are handed out, and
 * failing ones are replaced by new connections.
 *
 */
public class ConnectionPool {

   private Hashtable inUse ;
   protected Hashtable leases ;

   private int minSize ;
   private int maxSize ;

   private String url, user, password ;
   private int activeCount = 0 ;
   private int spare = 0;
   
   /** 
    * The amount of time allowed to lapse from the time of lease
    * to the time the lease, thus connection, is reclaimed 
    */
   protected static long leakTimeoutMs = 30 * 60 * 1000 ;
   
   // Single instance of this connection pool
   private static ConnectionPool instance = null ;
   
   // Indicates if the drive is to be loaded using Class.forName
   protected static boolean loadDriver = true ;
   
   /**
    * A default query to validate the health of a database connection.
    * If the query produces an error, the connection is considered 
    * invalid and kept out of the connection pool. This query will
    * be used if not overridden  
    */
   private String pingQuery = "select 'Hello world'" ;

   /**
    * A mutex object to lock on while getting database connections
    * in case of multi threading 
    */
   private String mutex = "MutexObject" ;   
   
   /**
    * Retrieves the single instance of this connection pool
    * 
    * @return single instance of the connection pool
    */
   public static ConnectionPool getInstance() {
	   
	   return instance ;
	   
   }
   
   
   /**
    * If the connection pool has not been initialized,it is initialized 
    * using the passed parameters. The connection pool is singleton, and
    * can only be initialized once 
    * 
    * @param stUrl URL to the database (also applies to ODBC driver)
    * @param stLogin user name to connect to the database with
    * @param stPassword user password to connect to the database
    * @param stDriver name of the JDBC/ODBC driver class
    * @param iMin not used; the pool is created with a minimum size of one
    * @param iMax not used; the pool is created with a maximum size of one
    * @param stPingQuery the database ping query to be used to evaluate a connection
    * 
    * @return the newly-created connection pool
    * 
    * @throws ClassNotFoundException
    * @throws SQLException
    */
   public static ConnectionPool initialize(String stUrl, String stLogin, String stPassword,
	 String stDriver, int iMin, int iMax, String stPingQuery) throws ClassNotFoundException, SQLException {
	   
	   
	   // Unsynchronized; initializing from two threads at the same moment can create two pools.
	   // Calls after the first one ignore their arguments.
	   if ( instance == null ) {
		   
		   // The iMin and iMax arguments are ignored, so one connection is created first and each
		   // growth step adds one more.
		   instance = new ConnectionPool(stUrl, stLogin, stPassword, stDriver, 1, 1 ) ;
		   if ( stPingQuery != null ) {
			   instance.pingQuery = stPingQuery ; 
		   }
		   
	   }

	   return instance ;
	   
   }
   
   /**
    * Sets the leak timeout to two days. If a connection has been held by an 
    * application for twice this period, the connection is reclaimed. 
    * 
    * @param iMinutes not used
    * 
    */
   public static void setLeakTimeout(int iMinutes) {
	   
	   // The argument is ignored. At 2 * 24 * 3600 * 1000 = 172,800,000 the int arithmetic does
	   // not overflow. LeakDetector doubles this, so a lease is reclaimed after four days.
	   leakTimeoutMs = 2 * 24 * 3600 * 1000 ;
	   
   }
   
   protected ConnectionPool(String stUrl, String stLogin, String stPassword,
	 String stDriver, int iMin, int iMax) throws ClassNotFoundException, SQLException {
	   
	   
	  if ( loadDriver ) {
		 
		 Class.forName(stDriver) ;
		 
	  }
      this.url = stUrl ;
      this.user = stLogin ;
      this.password = stPassword ;
      
      maxSize = iMax ;
      minSize = iMin ;

      inUse = new Hashtable( 51 ) ;
      leases = new Hashtable( 51 ) ;      
      createConnections();

      LeakDetector ld = new LeakDetector( this ) ;
      // Starts the detector thread, which never ends and holds a reference to this pool.
      new Thread( ld ).start() ;
   }
    
   
    // *************************************************************
    // Definition of private methods follow
    // *************************************************************

    private void createConnections() throws SQLException {
    	
		Connection co ;

		for (int i = 0; i < minSize; i++) {

			co = DriverManager.getConnection(url, user, this.password);
			applyIsolation(co) ;
			inUse.put(co, Boolean.FALSE);

		}

   }

    // *************************************************************
    // Definition of public methods follow
    // *************************************************************

   /**
    * Returns the number of connections in the pool, both
    * available and occupied
    * 
    * @return the number of available and occupied connections 
    */
   public final int getSize() {
	   
	   return inUse.size() ;
	   
   }
   
    /** 
     * This method returns a connection from the pool. If no connection 
	 * is available, new connections are added to the pool and the
	 * search is repeated.
     * 
     * @return a valid connection object 
     */
 
    public final Connection getConnection( ) {
    	
    	return acquireConnection( null );
    	
   }

    private Connection acquireConnection(String stParameters) {
    
    	try {
    	// The loop ends only by returning a connection or by a thrown error, so a database that
    	// cannot be reached makes this loop keep adding connections or fail.
    	while ( true ) {

    	Connection co = null ;
    	Boolean st ;
        // The key enumeration and the size are taken before the mutex is locked, so a change made
        // meanwhile by releaseConnection or the detector is not blocked.
        Enumeration e = inUse.keys() ;
        int iSize = inUse.size() ;
        LoggingFW.log( LoggingFW.DEBUG,this, "Total connection size = " + iSize ) ;
        
        synchronized ( mutex ) {

			while (e.hasMoreElements()) {

				co = (Connection) e.nextElement();
				st = (Boolean) inUse.get(co);

				// Identity comparison works because only the Boolean.FALSE and Boolean.TRUE
				// constants are ever stored.
				if (st == Boolean.FALSE) {

					Statement stmt = null;
					
					// Let's first test if the connection is good
					try {
						stmt = co.createStatement();
						LoggingFW.log( LoggingFW.DEBUG,this, "About to execute alive query: " + pingQuery ) ;
						stmt.executeQuery( pingQuery );
						LoggingFW.log( LoggingFW.DEBUG,this, "Closing statement for alive query." ) ;
						stmt.close();
					} catch (Exception ee) {
						if (stmt != null) stmt.close() ;
						leases.remove( co ) ;
						inUse.remove( co ) ;
						// The replacement connection gets applyIsolation, like
						// connections made in createConnections.
						co = DriverManager.getConnection(url, user, this.password);
						applyIsolation(co) ;
						LoggingFW.log( LoggingFW.WARN,this, "Reestablishing database connection due to an error. Error: " + ee.getMessage() ) ;
					}
	
					
					// Marks the connection as leased and records a USED lease with a stack trace,
					// so LeakDetector can report the code that took it.
					inUse.put(co, Boolean.TRUE);
					leases.put(
						co, 
						new Lease( this, Lease.USED, stParameters)
						) ;
					activeCount++ ;
					return co ;
				}
			}
        }
        
        // No idle connection was found: add maxSize new connections and search again
        for (int i = 0; i < maxSize; i++) {

        	Connection conn = DriverManager.getConnection(url, user, this.password );
        	applyIsolation(conn) ;
        	inUse.put(conn, Boolean.FALSE);

        }

    	}
    	} catch (Throwable t) {
    		// SQL errors reach the caller unchanged although they are not declared
    		throw sneakyThrow( t ) ;
    	}

    }    

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    	// The unchecked cast lets a checked SQLException leave acquireConnection even though it is
    	// not declared.
    	throw (T) thrown ;
    }
   
    /**
     * This function returns the number of connections in the pool 
     * that are marked as inUse
     * 
     * @return the number of connection that are deemed as occupied  
     * by their consumers
     */
    public final int countInUse() {
    	
    	int count = 0 ;
    	
    	Collection keys = inUse.values();
    	Iterator it = keys.iterator() ;
    	Boolean used = null ;

        while (it.hasNext() ) {

           used = (Boolean)it.next() ;
           // The pool holds only Boolean values, so this cast never fails.
           if ( used.booleanValue() ) {
              count++ ;
           }
        }    	

    	
    	return count ;
    	
    }
    
    /**
     * Always returns zero
     * 
     * @return zero
     */
	public final int getPendingCount() {

		return 0 ;
	}

	/**
	 * Pings all idle connections of the pool. Closed connections are
	 * removed from the pool; ping errors are logged.
	 * 
	 */
	public final void pingConnections() {
		
		 Connection co = null ;

	   	
		Enumeration ei = inUse.keys() ; 
		
		int iTotal = inUse.size() ;
		
		LoggingFW.log( LoggingFW.DEBUG, this, "Total connection size = " + iTotal ) ;
		
		// An empty pool returns early, and nothing is pinged or locked.
		if ( iTotal == 0 ) return ;

		  synchronized ( mutex ) {

			  
			  while ( ei.hasMoreElements() ) {
				  
					co = (Connection)ei.nextElement() ;
					
			    try {
					// Closed connections are removed from both maps. If isClosed itself fails, the
					// error is logged and the connection is still pinged below.
					if ( co.isClosed() ) {
				   		leases.remove( co ) ;
				   		inUse.remove( co ) ;
				   		continue ;
					}
				} catch (SQLException e) {
	                LoggingFW.log( LoggingFW.ERROR, this , e.getMessage()) ;
				}
					
					
				Boolean st = (Boolean) inUse.get( co ) ;
				if ( st == Boolean.FALSE ) {
							   		
					Statement stmt = null ;
					try {

						stmt = co.createStatement();
						LoggingFW.log( LoggingFW.DEBUG, this, "About to execute alive query: " + pingQuery ) ;
						stmt.executeQuery( pingQuery ) ;
						LoggingFW.log( LoggingFW.DEBUG, this, "Closing statement for alive query." ) ;
						stmt.close() ;
						
					} catch (SQLException e) {
						if ( stmt != null ) {
							try {
								stmt.close();
							} catch (SQLException e1) {
							}
						}
		                // A failed ping is only logged, and the connection stays in the pool;
		                // acquireConnection is where a failing connection gets replaced.
		                LoggingFW.log( LoggingFW.WARN,this, "DBPing resulted in an error: " + e.getMessage() ) ;
					} 
				
				}
			}
		  }
		  
		  return ;
   }
    /**
     * Releases a connection from the calling application
     * 
     * @param conn the connection to be released
     */
	public final void releaseConnection(Connection conn) {

      Connection co ;
      Enumeration e = inUse.keys() ;

      while (e.hasMoreElements()) {
         co = (Connection)e.nextElement() ;
         // Identity comparison on purpose: only the exact pooled object is released, not one that
         // merely compares equal.
         if ( co == conn ) {    // == is correct!!
    		// The lease is replaced by a NOT_USED lease without a timestamp, so the detector skips
    		// it.
    		leases.put(co,  new Lease(this, Lease.NOT_USED)) ;
            inUse.put(co, Boolean.FALSE) ;
            break ;
         }
      }

      //decrement activeCount
      synchronized (inUse) {
          // Decremented even when conn is not in the pool, so repeated or foreign releases push
          // the count down. The lock here is a different object from the mutex used in acquire.
          activeCount-- ;
      }

    }

	/**
	 * Sets the transaction isolation level.  
	 * 
	 * @param co <code>Connection</code> to be used for setting the transaction isolation level
	 * @throws SQLException 
	 */
	private static void applyIsolation(Connection co) throws SQLException {
		
		// Only "0" through "3" change the isolation level; any other value, the default included,
		// leaves the driver's default in place.
		String stIsolationLevel = System.getProperty( "dbtran.isolation.level", "USE_DEFAULT" ) ;
		
		if ( stIsolationLevel.equals("0")) {
	           co.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);			
		} else if ( stIsolationLevel.equals("1")) { 
	           co.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);			
		} else if ( stIsolationLevel.equals("2") ) {
	           co.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);			
		} else if ( stIsolationLevel.equals("3") ) {
	           co.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);			
		}		
		
	}

	/**
	 * Applies transaction isolation level to all connections of this pool
	 */
	public final void applyIsolationToAll() {
		
        Enumeration e = inUse.keys() ;
        Connection co ;
        
       try { 
	        while (e.hasMoreElements()) {
	            
	        	co = (Connection)e.nextElement() ;
	        	
	        	applyIsolation(co) ;
	        	
	        }
        } catch (SQLException e1) {
            // The first failure stops the loop, so connections after it keep their former
            // isolation level.
            LoggingFW.log( LoggingFW.ERROR, this , "Unable to set transaction isolation level. " + e1.getMessage() ) ;
        }
	
	}
   
	
   
} // EOC
