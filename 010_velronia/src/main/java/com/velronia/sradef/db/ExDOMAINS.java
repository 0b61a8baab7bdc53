package com.velronia.sradef.db;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

public class ExDOMAINS extends DaoDOMAINS {
	
	public ExDOMAINS(Connection dbc) {
		super(dbc);
	}

	public ExDOMAINS() {
	}

	/**
	 * Method to load an instance of the DTO ExDOMAINS based on the Host name and site
	 * from database. Once loaded, the column
	 * values are available using the *get* methods of the object.
	 * 
	 * @param sitename	The "site" for which the Host name is to be loaded from the database.
     * @param hostname		The hostname to be loaded from the database    	
	 * @return true if successful. False if the load was unsuccessful or if the object is read only.
	 * @exception java.sql.SQLException - passes on the exception happened in JDBC during the 
	 * 								   open/query process. 
	 */
	public final boolean loadByHostAndSite(String sitename, String hostname) throws java.sql.SQLException {
		
		// If the object is of "read only" type, then return false
		if (readOnly) return false;

		// Check if there is a database connection
		PreparedStatement 	dbPS = null;
		ResultSet	dbRS = null;
		String		sql = "select * from DOMAINS where HOSTNAME = ?";
		boolean 	loaded = false;

		// A null or empty site name matches rows whose SITENAME is null, and then only the host
		// parameter is bound.
		if (sitename == null || sitename.isEmpty()) {
			sql += " AND SITENAME is null";
		} else {
			sql += " AND SITENAME = ?";
		}

		// The connection is checked after the SQL is built. Nothing is open yet, so there is
		// nothing to release.
		if (dbConn == null) return false;

		// Run the SQL
		try	{
			dbPS = dbConn.prepareStatement(sql);
		
			// Populate the parameters
			if (hostname == null) {
				dbPS.setNull(1, Types.VARCHAR);
			} else { 
				dbPS.setString(1, hostname);
			}
			// This test must mirror the one above, so the bound parameters match the placeholders.
			if (sitename != null && !sitename.isEmpty()) {
				dbPS.setString(2, sitename);
			}

			// Execute the SQL statement 
			dbRS = dbPS.executeQuery();

			// Load the member variables
			if (dbRS.next()) {
				loadFromResultSet(dbRS);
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
	
	@Override
	public final boolean insertRow() {
		try {
			// Just in case if the calling method does not set this parameter
			if (CREATEDON == null)
				CREATEDON = new Timestamp(System.currentTimeMillis());
			return super.insertRow();
		} catch (SQLException e) {
			// Failures are logged and reported as false rather than thrown.
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
			return false;
		}
	}	

	
}
