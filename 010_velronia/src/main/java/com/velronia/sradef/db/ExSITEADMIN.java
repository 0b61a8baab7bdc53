package com.velronia.sradef.db;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ExSITEADMIN extends DaoSITEADMIN {

	private FormattedEditorSetting preferences; // transient reference to user prefs

	public ExSITEADMIN(Connection dbc) {
		super(dbc);
	}

	public ExSITEADMIN() {
	}

	/**
	 * Authenticates the administrator of a site and loads the preferences
	 * of that administrator.
	 * 
	 * @param login the administrator's login
	 * @param password the administrator's password
	 * @param siteName the site the administrator belongs to
	 * @return true if a matching administrator record was loaded
	 */
	public final boolean authenticate(String login, String password, String siteName) {
		// If the object is of "read only" type, then return false
		if (readOnly)
			return false;

		// Any null argument fails the call before a query is made.
		if (login == null || siteName == null || password == null)
			return false;

		// Check if there is a database connection
		PreparedStatement dbPS = null;
		ResultSet dbRS = null;
		boolean loaded = false;
		if (dbConn == null) {
			return false;
		}

		// Run the SQL
		String sql = "Select * from SITEADMIN where  SITENAME = ? and LOGIN = ? and PASSWORD = ? ";
		try {
			dbPS = dbConn.prepareStatement(sql);
			dbPS.setString(1, siteName);
			dbPS.setString(2, login);
			dbPS.setString(3, password);

			// Execute the SQL statement
			dbRS = dbPS.executeQuery();

			// Load the member variables
			if (dbRS.next()) {
				populate(dbRS);
				loaded = true;
			}

			dbRS.close();
			dbPS.close();
			// The references are cleared so the finally block does not close these objects a
			// second time.
			dbPS = null;
			dbRS = null;

			// Load the preferences for this user
			FormattedEditorSetting list = new FormattedEditorSetting(dbConn);
			try {
				// If no administrator matched, SAID keeps its earlier value. On a fresh object
				// that is null, so the "SAID is null" filter is used.
				if (SAID == null)
					list.load("SAID is null");
				else
					list.load("SAID = " + SAID.intValue());
				this.preferences = list;
				int sz = list.size();
				if (sz > 0) {
					// Each preference is detached, so the list holds read only objects that no
					// longer use this connection.
					do {
						preferences.current().detach();
					} while (preferences.next());
				}

			} catch (SQLException e) {
				LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
			}

		} catch (SQLException e) {
			valid = false;
			dirty = false;
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
		} finally {
			try {
				if (dbRS != null)
					dbRS.close();
				if (dbPS != null)
					dbPS.close();
			} catch (SQLException e) {
				LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
			}
		}
		valid = true;
		dirty = false;
		return loaded;
	}
	
	public final FormattedEditorSetting getPreferences() {
		return preferences;
	}
	
	/**
	 * An insert failure is logged and returned as false instead of being thrown.
	 */
	@Override
	public final boolean insert() {
		try {
			return super.insert();
		} catch (SQLException e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Could not insert a SITEADMIN record. " + e.getMessage(), e);
		}
		return false;
	}
	
	public final void detach() {
		dbConn = null;
		readOnly = true;
	}
	
	
}
