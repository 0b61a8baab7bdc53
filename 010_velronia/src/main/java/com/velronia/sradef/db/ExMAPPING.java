package com.velronia.sradef.db;

import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

public class ExMAPPING extends DaoMAPPING implements Comparable {

	/**
	 * Constructor to create an instance of the ExMAPPING object. 
	 * <p>
	 * Since a database connection is passed in, the database operations 
	 * are allowed on the object.
	 * 
	 * @param dbc JDBC connection to the database.
	 */
	public ExMAPPING(Connection dbc) {
		super(dbc);
	}

	/**
	 * Constructor to create an instance of the ExMAPPING object. 
	 * <p>
	 * The object represents a "read only" object. Any database operation 
	 * will return a <code>false</code> value without attempting that operation.
	 */
	public ExMAPPING() {
		super();
	}
	
	public final boolean loadByShortName(String shortName, String sitename)throws java.sql.SQLException {

		// If the object is of "read only" type, then return false
		if (readOnly)
			return false;

		// Check if there is a database connection
		PreparedStatement dbPS = null;
		ResultSet dbRS = null;
		boolean loaded = false;
		if (dbConn == null)
			return false;

		// Run the SQL
		StringBuffer sb = new StringBuffer(512);
		sb.append("Select * ");
		sb.append(" from MAPPING");
		sb.append(" where SHORTNAME = ? ");
		// A null or empty site name matches rows with a null SITENAME, and then only one parameter
		// is bound below.
		if (sitename != null && sitename.length() > 0) {
			sb.append(" and SITENAME = ? ");
		} else {
			sb.append(" and SITENAME is null ");
		}

		String sql = sb.toString();
		try {

			dbPS = dbConn.prepareStatement(sql);

			// Populate the parameters
			if (shortName == null) {
				dbPS.setNull(1, Types.VARCHAR);
			} else {
				// The short name is lowered to match setShortname, which stores it in lower case.
				dbPS.setString(1, shortName.toLowerCase());
			}
			if (sitename != null && sitename.length() > 0) {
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
				if (dbRS != null)
					dbRS.close();
				if (dbPS != null)
					dbPS.close();
			} catch (SQLException e) {
			}
			;
		}
		valid = true;
		dirty = false;
		return loaded;
	}
	
	public final ExMAPPING getParent() {
		// A PARENTID of null or 0 means there is no parent.
		if (PARENTID == null || PARENTID.intValue() == 0)
			return null;
		// The parent uses this object's connection. A missing row or an SQL error both yield null,
		// and the error is logged.
		ExMAPPING parent = new ExMAPPING(dbConn);
		try {
			if (parent.loadById(PARENTID))
				return parent;
			return null;
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return null;
		}
	}

	@Override
	public final Timestamp getCreatedon() {
		// This returns a fresh timestamp on every call and does not store it in the field.
		if (CREATEDON == null)
			return new Timestamp(System.currentTimeMillis());
		return CREATEDON;
	}

	@Override
	public final Timestamp getLastmodified() {
		// An unset value reads as 100 days ago: 100 × 24 × 60 × 60 × 1000 = 8,640,000,000 ms. The
		// long literal 100l keeps the product from overflowing int.
		if (LASTMODIFIED == null)
			return new Timestamp(System.currentTimeMillis() - 100l * 24 * 60 * 60 * 1000);
		return LASTMODIFIED;
	}

	public final String getLastModifiedText() {
		return GenericUtils.formatDate(getLastmodified().getTime());
	}

	public final String getSubjectSummary() {
		if (SUBJECT == null)
			return "";
		// Length is tested after trim but cut on the untrimmed text. A 70-character subject
		// becomes its first 64 characters plus " ...".
		if (SUBJECT.trim().length() <= 64)
			return SUBJECT;
		return SUBJECT.substring(0, 64) + " ...";
	}

	@Override
	public final boolean insertRow() {
		// Just in case the values were not set down the string.
		if (CREATEDON == null)
			CREATEDON = new Timestamp(System.currentTimeMillis());
		if (LASTMODIFIED == null)
			LASTMODIFIED = new Timestamp(System.currentTimeMillis());
		try {
			return super.insertRow();
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return false;
		}
	}

	@Override
	public final boolean updateRow() {
		// Just in case the values were not set down the string.
		if (CREATEDON == null)
			CREATEDON = new Timestamp(System.currentTimeMillis());
		if (LASTMODIFIED == null)
			LASTMODIFIED = new Timestamp(System.currentTimeMillis());
		return super.updateRow();
	}

	/**
	 * The SHORTNAME is always stored in lower case
	 */
	@Override
	public final void setShortname(String shortname) {
		if (shortname != null)
			shortname = shortname.toLowerCase();
		super.setShortname(shortname);
	}

	@Override
	public int compareTo(Object o) {
		ExMAPPING that = (ExMAPPING) o;
		ExMAPPING self = this;
		if (self.SHORTNAME == null) {
			return 0;
		} else {
			// The argument is compared to this object, so sorting yields descending short names.
			return that.SHORTNAME.compareTo(self.SHORTNAME);
		}
	}
	
}
