package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class DaoSITEADMIN extends VOSITEADMIN {

	protected java.sql.Connection dbConn = null;
	protected boolean readOnly = false;
	protected boolean valid=false;
	
	// SQL String is first created and then kept, 
    // in case this method is called again
	protected String selectSQLString = null;
	protected String insertSQLString = null;
	protected String updateSQLString = null;
	protected String deleteSQLString = null;

	/**
	 * Constructor to create an instance of the DaoSITEADMIN object. 
	 * <p>
	 * Since a database connection is passed in, delete, update, insert 
	 * and load operations are allowed on the object.
	 * 
	 * @param dbc JDBC connection to the database.
	 */
	public DaoSITEADMIN(Connection dbc)	{
		super();
		dbConn = dbc;
		readOnly = false;
		dirty = false;
		valid = false;
	}

	/**
	 * Constructor to create an instance of the SITEADMIN object. 
	 * <p>
	 * Since a database connection is NOT passed in, delete, update, insert 
	 * and load operations are not allowed on the object. The object becomes
	 * read only.
	 */
	public DaoSITEADMIN() {
		super();
		dbConn = null;
		readOnly = true;
		dirty = false;
		valid = false;
	}

  
	/**
	 * Method to delete the current instance of the DTO SITEADMIN from database. If used 
	 * with the <code>DaoSITEADMIN()</code> constructor, this method will return <code>false</code>
	 * because it represents a read only object.
	 * 
	 * @return true if operation is successful, false if unsuccessful because the object 
	 * being currently in read only mode.
	 */
	public final boolean delete() {
		
		// If the object is of "read only" type, then return false
		if (readOnly) return false;

		// Check if there is a database connection
		PreparedStatement 	dbPS = null;
		if (dbConn == null) return false;

		// Run the Statement
		try	{
			if (deleteSQLString == null) {
				StringBuffer sb = new StringBuffer(512);
				sb.append("DELETE from SITEADMIN ");
				sb.append(" where  SAID = ?  " );
				deleteSQLString = sb.toString(); 
			}

			dbPS = dbConn.prepareStatement(deleteSQLString);
		
			// Populate the parameters
			if (SAID == null) {
				dbPS.setNull(1, Types.INTEGER);
			} else { 
				dbPS.setInt(1, SAID.intValue());
			}


			// execute the statement
			dbPS.executeUpdate();

			dbPS.close();  // close the object
			
			valid = false; // Mark this object as "invalid", now that it is deleted
		} catch (SQLException e) { 
			throw rethrow(e);
		} finally {
			try {
				if (dbPS != null) dbPS.close();
			} catch (SQLException e) { };		
		}
		return true;
	}

	/**
	 * Method to load an instance of the DTO SITEADMIN from database. Once loaded, the column
	 * values are available using the *get* methods of the object. 
	 * <p>
	 * If the DTO object has been instantiated using the <code>DaoSITEADMIN()</code> constructor, 
	 * the operation is not valid. This is because the instance of the DTO has been created
	 * as a read only object.</p>
	 * 
	 * @return true if successful. False if the load was unsuccessful or if the object is read only.
	 * @exception java.sql.SQLException - passes on the exception happened in JDBC during the 
	 * 								   open/query process. 
	 */
	public final boolean loadById(Integer aSAID) throws java.sql.SQLException {
		
		// If the object is of "read only" type, then return false
		if (readOnly) return false;

		// Check if there is a database connection
		PreparedStatement 	dbPS = null;
		ResultSet	dbRS = null;
		boolean	loaded = false;
		if (dbConn == null) return false;

		// Run the SQL
		try	{

			if (selectSQLString == null) {
				StringBuffer sb = new StringBuffer(512);		
				sb.append("Select SAID, SITENAME, LOGIN, PASSWORD, ACCESSLEVEL, CREATEDON");
				sb.append(" from SITEADMIN");
				sb.append(" where  SAID = ? " );
				selectSQLString = sb.toString(); 
			} 
			dbPS = dbConn.prepareStatement(selectSQLString);
			
			// Populate the parameters
			if (aSAID == null) {
				dbPS.setNull(1, Types.INTEGER);
			} else { 
				dbPS.setInt(1, aSAID.intValue());
			}

			// Execute the SQL statement 
			dbRS = dbPS.executeQuery();

			// Load the member variables
			if (dbRS.next()) {
				populate(dbRS);
				loaded = true;
			}
		} catch (SQLException e) { 
			valid = false;
			dirty = false;
			throw e;
		} finally {
			try {
				if (dbRS != null) dbRS.close();
				if (dbPS != null) dbPS.close();
			} catch (SQLException e) { };		
		}
		valid = true;
		dirty = false;
		return loaded;
	}


	/**
	 * Method to populate the member variables of the SITEADMIN instance
	 * with the corresponding values from the current row of the
	 * given result set. 
	 * 
	 * @exception java.sql.SQLException
	 */
	public final void populate(ResultSet rs)		{
		try {
			SAID = new Integer(rs.getInt("SAID"));
			org_SAID = SAID;
			SITENAME = rs.getString("SITENAME"); 
			LOGIN = rs.getString("LOGIN"); 
			PASSWORD = rs.getString("PASSWORD"); 
			ACCESSLEVEL = new Integer(rs.getInt("ACCESSLEVEL"));
			CREATEDON = rs.getTimestamp("CREATEDON");
		} catch (SQLException e) {
			throw rethrow(e);
		}
	}


	/**
	 * Run SQL statement to insert a new record in the database with the values
	 * of the member variables of the current instance of DTO object.
	 * <p>
	 * This method will not be allowed if the DTO object has been 
	 * created using the <code>DaoSITEADMIN()</code> constructor,
	 * because this method represents a "read only" version of the DTO.</p> 
	 * <p>Careful attention has been paid on checking for <code>null</code> values. 
	 * Note, however that <b>no non-null</b> checking is done for the <b>Primary Key</b> columns. 
	 * Despite the fact that they should be not null.</p>
	 * 
	 * @return <code>true</code> if the operation is successful, 
	 * <code>false</code> if the operation was unsuccessful or if the object 
	 * was created in "read only" mode.
	 * 
	 * @exception java.sql.SQLException - passes on any SQLException from running the operation.
	 */
	public boolean insert() throws java.sql.SQLException {

		// If the object is of "read only" type, then return false
		if (readOnly) return false;

		// Check if there is a database connection
		PreparedStatement dbPS = null;
		if (dbConn == null) return false;

		try {

			dbConn.setAutoCommit(false); // Make sure there is manual commit mode

			if (insertSQLString == null) {
				StringBuffer sb = new StringBuffer(512);
				sb.append("INSERT INTO SITEADMIN ");
				sb.append(" (SITENAME, LOGIN, PASSWORD, ACCESSLEVEL, CREATEDON) " );
				sb.append(" values(?, ?, ?, ?, ?) " );
				insertSQLString = sb.toString(); 
			} 

			dbPS = dbConn.prepareStatement(insertSQLString, new String[] { "SAID" });

			// Populate the parameters
			if (SITENAME == null) {
				dbPS.setNull(1, Types.VARCHAR);
			} else {
				dbPS.setString(1, SITENAME);
			}
			if (LOGIN == null) {
				dbPS.setNull(2, Types.VARCHAR);
			} else {
				dbPS.setString(2, LOGIN);
			}
			if (PASSWORD == null) {
				dbPS.setNull(3, Types.VARCHAR);
			} else {
				dbPS.setString(3, PASSWORD);
			}
			if (ACCESSLEVEL == null) {
				dbPS.setNull(4, Types.INTEGER);
			} else {
				dbPS.setInt(4, ACCESSLEVEL.intValue());
			}
			if (CREATEDON == null) {
				dbPS.setNull(5, Types.TIMESTAMP);
			} else {
				dbPS.setTimestamp(5, CREATEDON);
			}

			// Execute the SQL statement
			dbPS.executeUpdate();

			// Find the logical key from the database
			ResultSet rs = dbPS.getGeneratedKeys();
			if (rs.next()) SAID = new Integer(rs.getInt(1));
			rs.close();

			dbPS.close(); // close the statement
			valid = true;
			dirty = false;

			org_SAID = SAID;

			dbConn.commit(); // commit the operation
			dbConn.setAutoCommit(true); // Put back the normal mode
		} catch (SQLException e) {
			dbConn.rollback(); // attempt to roll back
			dbConn.setAutoCommit(true); // put back the normal mode
			throw e;
		} finally {

			// Attempt to close the statement object
			try {
				if (dbPS != null) dbPS.close();
			} catch (SQLException e) {
			};
		}
		return true;
	}


	/**
	 * Method to update the database record with the values of the member variables of the current 
	 * instance of the DTO object. 
	 * <p>
	 * This method will not be allowed if the DTO object has been 
	 * created using the <code>DaoSITEADMIN()</code> constructor,
	 * because this method represents a "read only" version of the DTO.
	 * <p>
	 * This method takes the values of the DTO's member varibales, creates a SQL
	 * command similar to 'UPDATE some_table ([updated SETs]) Where SOME_PK = someValue;'
	 * and executes it. Careful attentionhas been paid on checking for <code>null</code> values. 
	 * Note, however that <b>no non-null</b> checking is done for the <b>Primary Key</b> columns. 
	 * 
	 * @return <code>true</code> if the operation is successful, 
	 * <code>false</code> if the operation was unsuccessful or if the object 
	 * was created in "read only" mode.
	 */
	public final boolean update() {

		try {

			// If the object is of "read only" type, then return false
			if (readOnly) return false;

			// Check if there is a database connection
			PreparedStatement 	dbPS = null;
			if (dbConn == null) return false;

			// Run the SQL statement
			try {
				if (updateSQLString == null) {
					StringBuffer sb = new StringBuffer(512);
					sb.append("UPDATE SITEADMIN ");
					sb.append(" set SITENAME = ? , LOGIN = ? , PASSWORD = ? , ACCESSLEVEL = ? , CREATEDON = ?  " );
					sb.append(" where  SAID = ?  " );
					updateSQLString = sb.toString(); 
				} 

				dbPS = dbConn.prepareStatement(updateSQLString);

				// Populate the parameters
				if (SITENAME == null) {
					dbPS.setNull(1, Types.VARCHAR);
				} else { 
					dbPS.setString(1, SITENAME);
				}
				if (LOGIN == null) {
					dbPS.setNull(2, Types.VARCHAR);
				} else { 
					dbPS.setString(2, LOGIN);
				}
				if (PASSWORD == null) {
					dbPS.setNull(3, Types.VARCHAR);
				} else { 
					dbPS.setString(3, PASSWORD);
				}
				if (ACCESSLEVEL == null) {
					dbPS.setNull(4, Types.INTEGER);
				} else { 
					dbPS.setInt(4, ACCESSLEVEL.intValue());
				}
				if (CREATEDON == null) {
					dbPS.setNull(5, Types.TIMESTAMP);
				} else { 
					dbPS.setTimestamp(5, CREATEDON);
				}


				if (SAID == null) {
					dbPS.setNull(6, Types.INTEGER);
				} else { 
					dbPS.setInt(6, (org_SAID != null ? org_SAID : SAID).intValue());
				}

	    		
				// execute the statement
				dbPS.executeUpdate();
				dbPS.close();
			} catch (SQLException e) { 
				throw e;
			} finally {
				try {
					if (dbPS != null) dbPS.close();
				} catch (SQLException e) { };		
			}
			org_SAID = SAID;
			valid = true;
			dirty = false;
			return true;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Throws the given exception without requiring it to be declared.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
