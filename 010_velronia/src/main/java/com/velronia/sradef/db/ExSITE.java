/*
 * Adds site-level operations to DaoSITE: deleting a site together with its rows in related tables,
 * counting its mappings, inserting with validation and defaults, and loading by host name or by
 * its own site name. Every database method here works through dbConn and readOnly from the parent,
 * except countMappings, which uses the connection it is given. detach clears both, after which
 * load and loadByDomain return false without querying.
 */
package com.velronia.sradef.db;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.c.AppEventDispatcher;
import com.velronia.sradef.util.SqlClauseBuilder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 * Extended version of DaoSITE with site level database operations.
 */
public class ExSITE extends DaoSITE {
	
	private String accountType = null;
	/**
	 * Not read from the database; only setDefaultSite changes it.
	 */
	private boolean defaultSite = false;
	private boolean image = false;

	public ExSITE(Connection dbc) {
		super(dbc);
	}

	public ExSITE() {
	}
	
	/**
	 * This utility method will delete all records related to the given site.
	 */
	public final boolean deleteSite() {
		
		try {
			// The same event is fired with true before any row is removed and with false after the
			// site row itself is gone.
			AppEventDispatcher.getInstance().fireAfterEvent(SITENAME, true, dbConn, null);
			PreparedStatement dbs = null;
			
			dbs = dbConn.prepareStatement("delete from DOMAINS where SITENAME = ?");
			dbs.setString(1, SITENAME);
			dbs.executeUpdate();
			dbs.close();
			
			dbs = dbConn.prepareStatement("delete from CUSTOMCONFIG where SITENAME = ?");
			dbs.setString(1, SITENAME);
			dbs.executeUpdate();
			dbs.close();
			
			// Must run before the SITEADMIN delete below, since its subquery finds the
			// administrators' SAIDs through SITEADMIN rows of this site.
			dbs = dbConn.prepareStatement("delete from ADMINPREF where SAID in (select SAID from SYSTEM.SITEADMIN  where SITENAME = ?)");
			dbs.setString(1, SITENAME);
			dbs.executeUpdate();
			dbs.close();
			
			dbs = dbConn.prepareStatement("delete from SITEADMIN where SITENAME = ?");
			dbs.setString(1, SITENAME);
			dbs.executeUpdate();
			dbs.close();
			
			dbs = dbConn.prepareStatement("delete from MAPPING where SITENAME = ?");
			dbs.setString(1, SITENAME);
			dbs.executeUpdate();
			dbs.close();
			
			dbs = dbConn.prepareStatement("delete from CATEGORY where SITENAME = ?");
			dbs.setString(1, SITENAME);
			dbs.executeUpdate();
			dbs.close();

			deleteRow();
			AppEventDispatcher.getInstance().fireAfterEvent(SITENAME, false, dbConn, null);
		} catch (SQLException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
			return false;
		}

		return true;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ExSITE) {
			ExSITE that = (ExSITE) obj;
			// Sites are equal when the other's getSitename() matches this SITENAME; no other
			// column is compared.
			return that.getSitename().equals(this.SITENAME);
		}
		return false;
	}
	
	public final  int  countMappings(Connection conn) {
		PreparedStatement dbs = null;
		ResultSet dbrs= null;
		// Uses the given connection rather than dbConn, so a detached site can still be counted.
		String sql = "select COUNT(*) from MAPPING where " + SqlClauseBuilder.siteNameCondition(SITENAME);

		try {
			dbs = conn.prepareStatement(sql);
			SqlClauseBuilder.bindSiteName(dbs, 1, SITENAME);
			dbrs = dbs.executeQuery();
			// COUNT(*) always yields one row, so next() is not checked; -1 below marks a failure,
			// unlike 0 for a site with no mappings.
			dbrs.next();
			int cnt = dbrs.getInt(1);
			dbrs.close();
			dbs.close();
			return cnt;
		} catch (SQLException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage());
		}
		return -1;
	}

	@Override
	public final boolean insertRow() {
		if (SITENAME == null) {
			LoggingFW.log(LoggingFW.ERROR, this, "Sitename cannot be null. ", new Throwable());
			return false;
		}
		
		// Example: a 129-character name is logged and rejected with false before any default is
		// filled in or any insert is attempted.
		if (SITENAME.length() > 128) {
			LoggingFW.log(LoggingFW.ERROR, this, "Sitename cannot be more than 128 character. ", new Throwable());
			return false;
		}

		if (CREATEDON == null)
			CREATEDON = new Timestamp(System.currentTimeMillis());
		
		if (STATUS == null)
			STATUS = "B";
		
		try {
			return super.insertRow();
		} catch (SQLException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Loads the site that owns the given host name in the DOMAINS table.
	 */
	public final boolean loadByDomain(String hostName) throws SQLException {
		if (readOnly || dbConn == null) return false;
		PreparedStatement dbs = dbConn.prepareStatement("select SITENAME from DOMAINS where HOSTNAME = ?");
		try {
			dbs.setString(1, hostName);
			ResultSet rs = dbs.executeQuery();
			// Only the first matching row is used; an unknown host gives null and returns false
			// without calling loadBySiteName.
			String siteName = rs.next() ? rs.getString(1) : null;
			rs.close();
			return siteName != null && loadBySiteName(siteName);
		} finally {
			dbs.close();
		}
	}

	/**
	 * Reloads the row of this site's name; a site without a connection (the standalone default
	 * site) keeps what it holds.
	 */
	public final boolean load() {
		if (readOnly || dbConn == null || SITENAME == null) return false;
		try {
			return loadBySiteName(SITENAME);
		} catch (SQLException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
			return false;
		}
	}

	public final boolean isImage() {
		return image;
	}

	public final String getAccountType() {
		return accountType;
	}

	public final boolean isDefaultSite() {
		return defaultSite;
	}

	public final void setDefaultSite(boolean isDefaultSite) {
		this.defaultSite = isDefaultSite;
	}

	public final void detach() {
		dbConn = null;
		readOnly = true;
	}

}
