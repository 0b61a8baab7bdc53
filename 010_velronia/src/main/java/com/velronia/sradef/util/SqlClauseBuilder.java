package com.velronia.sradef.util;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Builds the site condition of the site tables' queries. A named site is matched through a
 * parameter, which bindSiteName fills in; rows of no site have a null SITENAME.
 */
public final class SqlClauseBuilder {

	private SqlClauseBuilder() {
	}

	public static String siteNameCondition(String siteName) {
		return (siteName != null && siteName.length() > 0) ? "SITENAME = ?" : "SITENAME is null";
	}

	public static String buildCondition(String siteName) {
		return siteNameCondition(siteName);
	}

	/**
	 * Sets the parameter of the condition at the given index; returns the index of the next
	 * parameter.
	 */
	public static int bindSiteName(PreparedStatement ps, int index, String siteName) throws SQLException {
		if (siteName != null && siteName.length() > 0) {
			ps.setString(index, siteName);
			return index + 1;
		}
		return index;
	}
}
