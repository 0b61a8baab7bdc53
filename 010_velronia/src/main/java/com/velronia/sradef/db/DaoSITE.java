package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lombok.SneakyThrows;

/**
 *  This class is used to encapsulate a database derived object.
 *  The associated database table is: SITE.
 */

public class DaoSITE extends VOSITE {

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
	public DaoSITE(Connection conn) {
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
	public DaoSITE() {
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
			sb.append("DELETE from SITE ");
			// SITENAME is the key here, so the current value, not org_SITENAME, picks the row to
			// delete.
			sb.append(" where  SITENAME = ?  ");
            deleteSQLString = sb.toString();
		}

    try
    {
      try {
        statement = this.dbConn.prepareStatement(this.deleteSQLString);

                // A null SITENAME matches no row; the method still returns true.
                if (this.SITENAME == null) {
                    statement.setNull(1, java.sql.Types.VARCHAR);
                } else {
                    statement.setString(1, SITENAME);
                }

        // The row count is ignored, so true is returned even when no row was deleted.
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
		
    return true;
  }

    /**
     * Loads the row with the given primary key from the underlying database into this object.
     * If the row cannot be found, the method returns false.
	 *
     * @param SITENAME    the primary key (as a String)
	 *
     * @return   the method returns true if the row was found; false otherwise.
     */
  public final boolean loadBySiteName(String SITENAME) throws SQLException {
		// A read-only object returns false just as a missing row does.
		if (this.readOnly == true || dbConn == null) {
			return false;
		}

		PreparedStatement statement = null;
        ResultSet rs = null;
		boolean foundRow = false;

		if (selectSQLString == null) {
			StringBuffer sb = new StringBuffer(512);
			// The columns are read inline below, so this list must stay in step with those
			// getString and getTimestamp calls.
			sb.append("Select SITENAME, DIRNAME, CREATEDON, STATUS, EXPDATE, " +
        		      "SITECATEGORY");
			sb.append(" from SITE");
			sb.append(" where  SITENAME = ? ");
			selectSQLString = sb.toString();
		}
		
        try {
            statement = dbConn.prepareStatement(this.selectSQLString);
	             
                if (SITENAME == null) {
				    statement.setNull(1, java.sql.Types.VARCHAR);
                } else {
				    statement.setString(1, SITENAME);
			    }

            rs = statement.executeQuery();

            // Unlike the other loaders this one reads the fields directly; only the first row is
            // used, and SITENAME is the key.
            if (rs.next() == true) {
                // pull in the row data and populate the object
                this.SITENAME = rs.getString("SITENAME");
// org_SITENAME keeps the loaded key, so updateRow can rename the site and still find its row.
org_SITENAME = this.SITENAME;

                this.DIRNAME = rs.getString("DIRNAME");

                this.CREATEDON = rs.getTimestamp("CREATEDON");

                this.STATUS = rs.getString("STATUS");

                this.EXPDATE = rs.getTimestamp("EXPDATE");

                this.SITECATEGORY = rs.getString("SITECATEGORY");
                foundRow = true;
            }
        } catch (SQLException se) {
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
     * This methods inserts the row represented by this object into the underlying database table.  All of the primary 
     * fields must be populated before the object can be inserted into the table.
	 *
     * @return the method returns true if the data is successfully included in the table; false otherwise.
	 */
  @SneakyThrows
  public boolean insertRow() throws SQLException {
		PreparedStatement statement = null;
		
		if (this.readOnly == true || dbConn == null) {
			return false;
		}
		
    // SITENAME is supplied by the caller, so no key is read back and no transaction is opened.
    try
    {
      try {
        // initialize the insert string and then prepare the statement
        if (insertSQLString == null) {
          StringBuffer sb = new StringBuffer(512);
          sb.append("INSERT INTO SITE ");
          sb.append(" (SITENAME, DIRNAME, CREATEDON, STATUS, EXPDATE, " +
                  "SITECATEGORY) ");

          sb.append(" values(?, ?, ?, ?, ?, ?) ");
          insertSQLString = sb.toString();
        }
        
        statement = this.dbConn.prepareStatement(this.insertSQLString);
        
                    if (this.SITENAME == null) {
                        statement.setNull(1, java.sql.Types.VARCHAR);
                    } else {
                        statement.setString(1, SITENAME);
                    }

                    if (this.DIRNAME == null) {
                        statement.setNull(2, java.sql.Types.VARCHAR);
                    } else {
                        statement.setString(2, DIRNAME);
                    }

                    if (this.CREATEDON == null) {
                        statement.setNull(3, java.sql.Types.TIMESTAMP);
                    } else {
                        statement.setTimestamp(3, CREATEDON);
                    }

                    if (this.STATUS == null) {
                        // STATUS is bound as CHAR, not VARCHAR, both here and in updateRow.
                        statement.setNull(4, java.sql.Types.CHAR);
                    } else {
                        statement.setString(4, STATUS);
                    }

                    if (this.EXPDATE == null) {
                        statement.setNull(5, java.sql.Types.TIMESTAMP);
                    } else {
                        statement.setTimestamp(5, EXPDATE);
                    }

                    if (this.SITECATEGORY == null) {
                        statement.setNull(6, java.sql.Types.VARCHAR);
                    } else {
                        statement.setString(6, SITECATEGORY);
                    }
        
        statement.executeUpdate();
        // The statement is closed here and again in finally; the second close is a harmless
        // repeat.
        statement.close();
        // the object now reflects the row in the database
        valid = true;
        dirty = false;
        // The shadow key is set so that a following updateRow finds the row just inserted.
        org_SITENAME = SITENAME;
        
      } catch (SQLException e) {
        // rethrow the database exception to the caller
        throw e;
      }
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
  public final boolean updateRow() {

		PreparedStatement statement = null;
			
		// A read-only object or one with no connection returns false without writing.
		if (this.readOnly == true || dbConn == null) {
			return false;
		}
			
		// initialize the update string
		if (null == this.updateSQLString) {
			StringBuffer sb = new StringBuffer(512);
			sb.append("UPDATE SITE ");
            // Bind indexes 1 to 6 follow this SET list, and index 7 is the WHERE key; SITENAME can
            // be changed because the WHERE clause uses the old value.
            sb.append(" set SITENAME = ? , DIRNAME = ? , CREATEDON = ? , STATUS = ? , EXPDATE = ? , " +
            		  "SITECATEGORY = ?  ");

			sb.append(" where  SITENAME = ?  ");
            updateSQLString = sb.toString();
		}


    try
    {
      try {
      	statement = this.dbConn.prepareStatement(this.updateSQLString);
	
                if (this.SITENAME == null) {
                    statement.setNull(1, java.sql.Types.VARCHAR);
                } else {
                    statement.setString(1, SITENAME);
                }

                if (this.DIRNAME == null) {
                    statement.setNull(2, java.sql.Types.VARCHAR);
                } else {
                    statement.setString(2, DIRNAME);
                }

                if (this.CREATEDON == null) {
                    statement.setNull(3, java.sql.Types.TIMESTAMP);
                } else {
                    statement.setTimestamp(3, CREATEDON);
                }

                if (this.STATUS == null) {
                    statement.setNull(4, java.sql.Types.CHAR);
                } else {
                    statement.setString(4, STATUS);
                }

                if (this.EXPDATE == null) {
                    statement.setNull(5, java.sql.Types.TIMESTAMP);
                } else {
                    statement.setTimestamp(5, EXPDATE);
                }

                if (this.SITECATEGORY == null) {
                    statement.setNull(6, java.sql.Types.VARCHAR);
                } else {
                    statement.setString(6, SITECATEGORY);
                }

                // The null test is on SITENAME but the bound value is org_SITENAME, so the row is
                // found by its original name; a site named by hand and never loaded or inserted is
                // found by SITENAME itself.
                if (this.SITENAME == null) {
                    statement.setNull(7, java.sql.Types.VARCHAR);
                } else {
                    statement.setString(7, org_SITENAME != null ? org_SITENAME : SITENAME);
                }

			    // The row count is not checked, so true is returned even when no row matched.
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
		
    //    update the shadow (org_<field>) keys
org_SITENAME = SITENAME;

    //	the data is now valid, unmodified and matches what is in the database
    valid = true;
	dirty = false;
    return true;
  }
}
