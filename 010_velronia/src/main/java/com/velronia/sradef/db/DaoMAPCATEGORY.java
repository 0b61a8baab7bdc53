package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.ResultSet;

import lombok.SneakyThrows;

/**
 *  This class is used to encapsulate a database derived object.
 *  The associated database table is: MAPCATEGORY.
 */

public class DaoMAPCATEGORY extends VOMAPCATEGORY {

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
	public DaoMAPCATEGORY(Connection conn) {
        super();
        
        // Supplying a connection marks the object writable; dbConn is stored here but this class
        // only reads from a ResultSet.
        this.dbConn = conn;
        this.readOnly = false;
        this.dirty    = false;
        this.valid    = false;
	}

	/**
	 * Constructs a Vo object
	 */
	public DaoMAPCATEGORY() {
		super();
		// Without a connection the object is read-only and holds only the data loaded from a
		// ResultSet.
		this.dbConn = null;
				  
        this.readOnly = true;
        this.dirty    = false;
        this.valid    = false;
	}

	/**
     * This methods loads this Vo object with data from the specified ResultSet. The result set must be
    positioned at a valid row, this method does not alter the position of the cursor.
	 * 
     * @param rs the ResultSet to load the data from
	 */
  @SneakyThrows
  public final void loadFromResultSet(ResultSet rs) {
	  
        // A SQL NULL in ID, CATID or PARENTID is read as 0 by getInt, so these Integer fields are
        // never null after a load.
        ID = new Integer(rs.getInt("ID"));
	    // org_ID records the loaded key, so the object can still refer to its original row after
	    // ID is edited.
	    org_ID = ID;
        
        SUBJECT = rs.getString("SUBJECT");

        CATID = new Integer(rs.getInt("CATID"));
	    
        SHORTNAME = rs.getString("SHORTNAME");

        PARENTID = new Integer(rs.getInt("PARENTID"));
	    
        CATDESC = rs.getString("CATDESC");

        CATTREE = rs.getString("CATTREE");
  }
}
