package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import lombok.SneakyThrows;

/**
 *  This class is used to encapsulate a database derived object.
 *  The associated database table is: DOMAINS.
 */

public class DaoDOMAINS extends VODOMAINS {

	/**
     * This is the database connection from which the DB statements are executed
	 */
	protected Connection dbConn;
	/**
     * The flag specifies if the object's data is valid and is in sync with the databases 
	 */
	protected boolean valid;
	/**
     * The flag indicates if the object is read only. 
	 */
	protected boolean readOnly;
	/**
     * The string that is used when the object updates the row in the database.
	 */
	protected String updateSQLString = null;
	/**
	 * The string that is used when the object inserts a row in the database.
	 */
	protected String insertSQLString = null;
	/**
	 * The string that is used when the object deletes a row from the database.
	 */
	protected String deleteSQLString = null;
	/**
     * The string that is used when the object selects from the table in the database.
	 */
	protected String selectSQLString = null;

	/**
	 * Constructs a Vo object.
	 * 
	 * @param conn Connection
	 */
	public DaoDOMAINS(Connection conn) {
        super();
        
        // Supplying a connection makes the object writable; valid stays false until a load or
        // write succeeds.
        this.dbConn = conn;
        this.readOnly = false;
        this.dirty    = false;
        this.valid    = false;
	}

	/**
	 * Constructs a Vo object
	 */
	public DaoDOMAINS() {
		super();
		// Without a connection every database method returns false at once, because readOnly is
		// true and dbConn is null.
		this.dbConn = null;
        this.readOnly = true;
        this.dirty    = false;
        this.valid    = false;
	}

    /**
     * The delete method deletes the row that this object represents from the underlying database
     * table. All of the primary fields must be initialized correctly before this methods is called.
	 * 
     * @return the method returns true if the row is correctly deleted from the database; false otherwise.
     */
  @SneakyThrows
  public final boolean deleteRow() {

		PreparedStatement statement = null;

		// A read-only object or one with no connection returns false without touching the
		// database.
		if (this.readOnly == true || dbConn == null) {
			return false;
		}
		
		// initialize the delete string
		if (null == this.deleteSQLString) {
			// The delete text is built once per object and reused on later calls.
			StringBuffer sb = new StringBuffer(512);
			sb.append("DELETE from DOMAINS ");
			sb.append(" where  DID = ?  ");
            deleteSQLString = sb.toString();
		}

    try
    {
      try {
        statement = this.dbConn.prepareStatement(this.deleteSQLString);

                // A null DID is bound as SQL NULL, and "DID = NULL" matches no row, so nothing is
                // deleted and the method still returns true.
                if (this.DID == null) {
                    statement.setNull(1, java.sql.Types.INTEGER);
                } else {
                    statement.setInt(1, DID.intValue());
                }

        // The row count is not checked, so true is returned even when no row matched.
        statement.executeUpdate();
        statement.close();
			    
        // no longer reflect current row in database
        valid = false;
			    
      } catch (SQLException e) {
        // rethrow the database exception to the caller
        throw e;
		  }
		  
    } finally {
      try {
        if (statement != null) {
          statement.close();
        }
      } catch (SQLException e) {
      }
    }
		
    // True means the statement ran without an SQLException, not that a row was removed.
    return true;
  }

	/**
     * This methods loads this Vo object with data from the specified ResultSet. The result set must be
    positioned at a valid row, this method does not alter the position of the cursor.
	 * 
     * @param rs the ResultSet to load the data from
	 */
  @SneakyThrows
  public final void loadFromResultSet(ResultSet rs) {
	  
        // getInt returns 0 for a SQL NULL, so a null DID column loads as 0, never as null.
        DID = new Integer(rs.getInt("DID"));
	    // org_DID keeps the key as loaded, so a later change to DID can still be matched against
	    // the stored row.
	    org_DID = DID;
        
        SITENAME = rs.getString("SITENAME");

        HOSTNAME = rs.getString("HOSTNAME");

        CREATEDON = rs.getTimestamp("CREATEDON");
  }

	/**
     * This methods inserts the row represented by this object into the underlying database table.  All of the primary 
     * fields must be populated before the object can be inserted into the table.
	 *
     * @return the method returns true if the data is successfully included in the table; false otherwise.
	 * @exception SQLException thrown if this row cannot be inserted
	 */
  public boolean insertRow() throws SQLException {
		PreparedStatement statement = null;
		
		if (this.readOnly == true || dbConn == null) {
			return false;
		}
		
    	try {
    		// Auto-commit is turned off so the insert and the key read form one unit that
    		// commits or rolls back together.
    		this.dbConn.setAutoCommit(false);
    		
            // initialize the insert string and then prepare the statement
    		if (insertSQLString == null) {
    			StringBuffer sb = new StringBuffer(512);
    			sb.append("INSERT INTO DOMAINS ");
                // DID is left out of the column list because the database generates it.
                sb.append(" (SITENAME, HOSTNAME, CREATEDON) ");

                sb.append(" values(?, ?, ?) ");
    			insertSQLString = sb.toString();
    		}
            
            statement = this.dbConn.prepareStatement(this.insertSQLString, Statement.RETURN_GENERATED_KEYS);
            
                //NOTE: DID field is auto-created and increments on every insert
                
                if (this.SITENAME == null) {
                    statement.setNull(1, java.sql.Types.VARCHAR);
                } else {
                    statement.setString(1, SITENAME);
                }

                if (this.HOSTNAME == null) {
                    statement.setNull(2, java.sql.Types.VARCHAR);
                } else {
                    statement.setString(2, HOSTNAME);
                }

                if (this.CREATEDON == null) {
                    statement.setNull(3, java.sql.Types.TIMESTAMP);
                } else {
                    statement.setTimestamp(3, CREATEDON);
                }
    		
			statement.executeUpdate();
			// the object now reflects the row in the database
			valid = true;
			dirty = false;

	    	ResultSet rs = null;

	    	// The new key is read from the keys generated by this insert statement.
	    	rs = statement.getGeneratedKeys();

	        if (rs.next() == true) {
	        	// On an empty result DID keeps its earlier value.
	        	this.DID = new Integer(rs.getInt(1));
	        }
	        rs.close();
			// The statement is closed here and again in finally; the second close is a harmless
			// repeat.
	        statement.close();
			
	    	this.org_DID = DID;
	        
			// commit the transaction
	    	dbConn.commit();
    		// Auto-commit is restored on both the success path and the failure path, so the shared
    		// connection goes back to its default mode.
    		dbConn.setAutoCommit(true);
    	} catch (SQLException e) {
    		// something happened, so roll back ...
    		dbConn.rollback();
    		dbConn.setAutoCommit(true);
            // rethrow the database exception to the caller
    		throw e;			
		} finally {
			// clean up all of the system resources
			try {
				if (statement != null) {
					statement.close();
				}
			} catch (SQLException e) {
            }
		}
		
    	// the row has been successfully included in the table
        return true;
	}
}
