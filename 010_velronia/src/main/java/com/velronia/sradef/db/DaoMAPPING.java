package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import lombok.SneakyThrows;

/**
 *  This class is used to encapsulate a database derived object.
 *  The associated database table is: MAPPING.
 */

public class DaoMAPPING extends VOMAPPING {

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
	public DaoMAPPING(Connection conn) {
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
	public DaoMAPPING() {
		super();
		// Without a connection every database method returns false, because readOnly is true and
		// dbConn is null.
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
			StringBuffer sb = new StringBuffer(512);
			sb.append("DELETE from MAPPING ");
			sb.append(" where  ID = ?  ");
            deleteSQLString = sb.toString();
		}

    try
    {
      try {
        statement = this.dbConn.prepareStatement(this.deleteSQLString);

                // A null ID is bound as SQL NULL, so nothing is deleted, yet the method still
                // returns true.
                if (this.ID == null) {
                    statement.setNull(1, java.sql.Types.INTEGER);
                } else {
                    statement.setInt(1, ID.intValue());
                }

        // The row count is ignored, so true means only that the statement ran without error.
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
		
    // True is returned even when no row matched the ID.
    return true;
  }

    /**
     * Loads the row with the given primary key from the underlying database into this object.
     * If the row cannot be found, the method returns false.
	 *
     * @param ID    the primary key (as an Integer)
	 *
     * @return   the method returns true if the row was found; false otherwise.
     */
  public final boolean loadById(Integer ID) throws SQLException {
		// A read-only object returns false just as a missing row does, so false alone does not
		// show which case happened.
		if (this.readOnly == true || dbConn == null) {
			return false;
		}

		PreparedStatement statement = null;
        ResultSet rs = null;
		boolean foundRow = false;

		if (selectSQLString == null) {
			StringBuffer sb = new StringBuffer(512);
			// The column names here must match those read in loadFromResultSet, or getString and
			// getInt fail on the missing column.
			sb.append("Select ID, CONTENTFILE, SUBJECT, DESCRIPTION, KEYWORD, CATID, " +
        		      "SHORTNAME, SITENAME, CREATEDON, LASTMODIFIED, PARENTID, ACCESSKEY");
			sb.append(" from MAPPING");
			sb.append(" where  ID = ? ");
			selectSQLString = sb.toString();
		}
		
        try {
            statement = dbConn.prepareStatement(this.selectSQLString);
	             
                // A null ID matches no row, so the method returns false.
                if (ID == null) {
                    statement.setNull(1, java.sql.Types.INTEGER);
                } else {
                    statement.setInt(1, ID.intValue());
                }

            rs = statement.executeQuery();

            // Only the first matching row is loaded; ID is the key, so at most one row is
            // expected.
            if (rs.next() == true) {
                // pull in the row data and populate the object
                this.loadFromResultSet(rs);
                foundRow = true;
            }
        } catch (SQLException se) {
			// On failure the object is marked invalid before the exception is passed on.
			valid = false;
      		dirty = false;
			throw se;
        } finally {
            try {
                if (rs != null) { 
                	rs.close(); 
                }
                if (statement != null) { 
                	statement.close();
                }
            } catch (SQLException e) {
            }
        }
		// valid is set to true even when no row was found; in that case the fields keep their
		// earlier values.
		valid = true;
		dirty = false;
		return foundRow;
	}
	

	/**
     * This methods loads this Vo object with data from the specified ResultSet. The result set must be
    positioned at a valid row, this method does not alter the position of the cursor.
	 * 
     * @param rs the ResultSet to load the data from
	 */
  @SneakyThrows
  public final void loadFromResultSet(ResultSet rs) {
	  
        // getInt turns a SQL NULL into 0, so ID loads as 0 instead of null; CATID and PARENTID keep null.
        ID = new Integer(rs.getInt("ID"));
	    // org_ID keeps the loaded key; updateRow uses it in its WHERE clause.
	    org_ID = ID;
        
        CONTENTFILE = rs.getString("CONTENTFILE");

        SUBJECT = rs.getString("SUBJECT");

        DESCRIPTION = rs.getString("DESCRIPTION");

        KEYWORD = rs.getString("KEYWORD");

        CATID = new Integer(rs.getInt("CATID"));
        if (rs.wasNull()) {
            CATID = null;
        }
	    
        SHORTNAME = rs.getString("SHORTNAME");

        SITENAME = rs.getString("SITENAME");

        CREATEDON = rs.getTimestamp("CREATEDON");
	    
        LASTMODIFIED = rs.getTimestamp("LASTMODIFIED");
	    
        PARENTID = new Integer(rs.getInt("PARENTID"));
        if (rs.wasNull()) {
            PARENTID = null;
        }
	    
        ACCESSKEY = rs.getString("ACCESSKEY");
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
    		// Auto-commit is turned off so the insert and the key read commit or roll back
    		// together.
    		this.dbConn.setAutoCommit(false);
    		
            // initialize the insert string and then prepare the statement
    		if (insertSQLString == null) {
    			StringBuffer sb = new StringBuffer(512);
    			sb.append("INSERT INTO MAPPING ");
                // ID is left out because the database generates it. The eleven names here must
                // stay in the same order as the bind indexes 1 to 11 below.
                sb.append(" (CONTENTFILE, SUBJECT, DESCRIPTION, KEYWORD, CATID, " +
                		  "SHORTNAME, SITENAME, CREATEDON, LASTMODIFIED, PARENTID, ACCESSKEY) ");

                sb.append(" values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
    			insertSQLString = sb.toString();
    		}
            
            statement = this.dbConn.prepareStatement(this.insertSQLString, Statement.RETURN_GENERATED_KEYS);
            
                //NOTE: ID field is auto-created and increments on every insert
                
                if (this.CONTENTFILE == null) {
                    statement.setNull(1, java.sql.Types.VARCHAR);
                } else {
                    statement.setString(1, CONTENTFILE);
                }

                if (this.SUBJECT == null) {
                    statement.setNull(2, java.sql.Types.VARCHAR);
                } else {
                    statement.setString(2, SUBJECT);
                }

                if (this.DESCRIPTION == null) {
                    statement.setNull(3, java.sql.Types.VARCHAR);
                } else {
                    statement.setString(3, DESCRIPTION);
                }

                if (this.KEYWORD == null) {
                    statement.setNull(4, java.sql.Types.VARCHAR);
                } else {
                    statement.setString(4, KEYWORD);
                }

                if (this.CATID == null) {
                    statement.setNull(5, java.sql.Types.INTEGER);
                } else {
                    // CATID and PARENTID are auto-unboxed to int only after the null check, so a
                    // null never reaches intValue.
                    statement.setInt(5, CATID);
                }

                if (this.SHORTNAME == null) {
                    statement.setNull(6, java.sql.Types.VARCHAR);
                } else {
                    statement.setString(6, SHORTNAME);
                }

                if (this.SITENAME == null) {
                    statement.setNull(7, java.sql.Types.VARCHAR);
                } else {
                    statement.setString(7, SITENAME);
                }

                if (this.CREATEDON == null) {
                    statement.setNull(8, java.sql.Types.TIMESTAMP);
                } else {
                    statement.setTimestamp(8, CREATEDON);
                }

                if (this.LASTMODIFIED == null) {
                    statement.setNull(9, java.sql.Types.TIMESTAMP);
                } else {
                    statement.setTimestamp(9, LASTMODIFIED);
                }

                if (this.PARENTID == null) {
                    statement.setNull(10, java.sql.Types.INTEGER);
                } else {
                    statement.setInt(10, PARENTID);
                }

                if (this.ACCESSKEY == null) {
                    statement.setNull(11, java.sql.Types.VARCHAR);
                } else {
                    statement.setString(11, ACCESSKEY);
                }
    		
			statement.executeUpdate();
			// The statement stays open until its generated key is read, and is closed again in
			// finally; the second close is a harmless repeat.
			// the object now reflects the row in the database
			valid = true;
			dirty = false;

    		Statement s = null;
	    	ResultSet rs = null;

	    	s = statement;
	    	// The generated key is read back from the insert statement itself.
	    	rs = s.getGeneratedKeys();

	        if (rs.next() == true) {
	        	this.ID = new Integer(rs.getInt(1));
	        }
	        rs.close();
	        s.close();
			
	    	// The shadow key is kept in step with the new ID, so a later updateRow targets this
	    	// row.
	    	this.org_ID = ID;
	        
			// commit the transaction
	    	dbConn.commit();
    		// Auto-commit is restored on both the success path and the failure path.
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


    /**
     * This methods updates the current row that this object describes in the underlying database. The
     * method does not alter the state of the object at all, except to synchronize the
     * local data fields with the ones stored in the database.
     *  
     * @return the method returns true if the update is successful; false otherwise.
     */
  @SneakyThrows
  public boolean updateRow() {

		PreparedStatement statement = null;
			
		// A read-only object or one with no connection returns false without writing.
		if (this.readOnly == true || dbConn == null) {
			return false;
		}
			
		// initialize the update string
		if (null == this.updateSQLString) {
			StringBuffer sb = new StringBuffer(512);
			sb.append("UPDATE MAPPING ");
            // Bind indexes 1 to 11 follow this SET list, and index 12 is the WHERE key; reordering
            // either side breaks the mapping.
            sb.append(" set CONTENTFILE = ? , SUBJECT = ? , DESCRIPTION = ? , KEYWORD = ? , CATID = ? , " +
            		  "SHORTNAME = ? , SITENAME = ? , CREATEDON = ? , LASTMODIFIED = ? , PARENTID = ? , ACCESSKEY = ?  ");

			sb.append(" where  ID = ?  ");
            updateSQLString = sb.toString();
		}


    try
    {
      try {
      	statement = this.dbConn.prepareStatement(this.updateSQLString);
	
                if (this.CONTENTFILE == null) {
                    statement.setNull(1, java.sql.Types.VARCHAR);
                } else {
                    statement.setString(1, CONTENTFILE);
                }

                if (this.SUBJECT == null) {
                    statement.setNull(2, java.sql.Types.VARCHAR);
                } else {
                    statement.setString(2, SUBJECT);
                }

                if (this.DESCRIPTION == null) {
                    statement.setNull(3, java.sql.Types.VARCHAR);
                } else {
                    statement.setString(3, DESCRIPTION);
                }

                if (this.KEYWORD == null) {
                    statement.setNull(4, java.sql.Types.VARCHAR);
                } else {
                    statement.setString(4, KEYWORD);
                }

                if (this.CATID == null) {
                    statement.setNull(5, java.sql.Types.INTEGER);
                } else {
                    statement.setInt(5, CATID);
                }

                if (this.SHORTNAME == null) {
                    statement.setNull(6, java.sql.Types.VARCHAR);
                } else {
                    statement.setString(6, SHORTNAME);
                }

                if (this.SITENAME == null) {
                    statement.setNull(7, java.sql.Types.VARCHAR);
                } else {
                    statement.setString(7, SITENAME);
                }

                if (this.CREATEDON == null) {
                    statement.setNull(8, java.sql.Types.TIMESTAMP);
                } else {
                    statement.setTimestamp(8, CREATEDON);
                }

                if (this.LASTMODIFIED == null) {
                    statement.setNull(9, java.sql.Types.TIMESTAMP);
                } else {
                    statement.setTimestamp(9, LASTMODIFIED);
                }

                if (this.PARENTID == null) {
                    statement.setNull(10, java.sql.Types.INTEGER);
                } else {
                    statement.setInt(10, PARENTID);
                }

                if (this.ACCESSKEY == null) {
                    statement.setNull(11, java.sql.Types.VARCHAR);
                } else {
                    statement.setString(11, ACCESSKEY);
                }

                // The null test is on ID but the bound value is org_ID, so the row is found by its
                // original key; ID itself is not written. If ID is set but org_ID
                // is null, ID itself identifies the row.
                if (this.ID == null) {
                    statement.setNull(12, java.sql.Types.INTEGER);
                } else {
                    statement.setInt(12, (org_ID != null ? org_ID : ID).intValue());
                }

			    // The affected-row count is not checked, so updating a row that does not exist
			    // still returns true.
			    statement.executeUpdate();
			    statement.close();
			
            } catch (SQLException e) {
                //  something has gone wrong, rethrow the exception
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
		
    //    ID is not written, so keep it in step with the row that was updated
ID = org_ID;

    //	the data is now valid, unmodified and matches what is in the database
    valid = true;
	dirty = false;
    return true;
  }
}
