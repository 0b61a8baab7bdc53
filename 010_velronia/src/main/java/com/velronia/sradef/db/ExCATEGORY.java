package com.velronia.sradef.db;

import com.velronia.sradef.util.SqlClauseBuilder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class ExCATEGORY extends DaoCATEGORY {

	/**
	 * Constructor to create an instance of the ExCATEGORY object. 
	 * <p>
	 * Since an active database connection will be passed in, database operations will 
	 * be allowed on the object.
	 * 
	 * @param dbc JDBC connection to the database.
	 */
	public ExCATEGORY(Connection dbc) {
		super(dbc);
	}

	/**
	 * Constructor to create an instance of the ExCATEGORY object. 
	 * <p>
	 * Since no database connection is passed in, the object is read only.
	 */
	public ExCATEGORY() {
		super();
	}

	/**
	 * Before the category row goes, every mapping that points to it is moved to CATID -1.
	 */
	@Override
	public final boolean delete() {
		
		/*
		 * Detach the mappings that use this category before deleting it
		 */
		Statement 	dbS = null;
		String		sql = "UPDATE MAPPING SET CATID = -1 where CATID = " + CATID.intValue();
		// This update runs on its own statement before super.delete(). It is not undone here if
		// the delete then returns false or fails.
		try {
			dbS = dbConn.createStatement();
			dbS.executeUpdate(sql);
			dbS.close();
		} catch (SQLException e) {
			throw rethrow(e);
		}
		return super.delete();
	}
	
	/**
	 * Method to load an instance of the DTO ExCATEGORY based on the 
	 * description from database. Once loaded, the column
	 * values are available using the *get* methods of the object. 
	 * <p>A database connection is needed; on a read only object 
	 * the method returns false. 
	 * 
	 * @param description The CATEGORY table's unique description value for which the object is to be loaded 
	 * 					from the database.
	 * @param sitename 	  The site for which the ExCATEGORY object is to be loaded from the database
	 * @return true if successful. False if the load was unsuccessful or if the object is read only.
	 * @exception java.sql.SQLException - passes on the exception happened in JDBC during the 
	 * 								   open/query process. 
	 */
	public final boolean loadByDescription(String description, String sitename) throws java.sql.SQLException {
		
		// If the object is of "read only" type, then return false
		if (readOnly) return false;

		// Check if there is a database connection
		PreparedStatement 	dbPS = null;
		ResultSet	dbRS = null;
		boolean	loaded = false;
		if (dbConn == null) return false;

		// Run the SQL
		String sql = "Select * from CATEGORY where LCASE(DESCRIPTION) = ? and " + SqlClauseBuilder.siteNameCondition(sitename);
		try	{
			
			dbPS = dbConn.prepareStatement(sql);
		
			// Populate the parameters
			if (description == null) {
				dbPS.setNull(1, Types.VARCHAR);
			} else { 
				dbPS.setString(1, description.toLowerCase());
			}
			// The site parameter, if the clause has one, comes after the description at index 2.
			// siteNameCondition and bindSiteName must agree on it.
			SqlClauseBuilder.bindSiteName(dbPS, 2, sitename);

			// Execute the SQL statement 
			dbRS = dbPS.executeQuery();

			// Load the member variables
			if (dbRS.next()) {
				// Only the first row is used if several descriptions match after lowering case.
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
		// valid is set even when nothing matched; the return value reports the miss.
		valid = true;
		dirty = false;
		return loaded;
	}

	/**
	 * Throws the given exception without requiring it to be declared.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
