/*
 * Reads the distinct ACCESSKEY values of MAPPING rows that match a condition built from the
 * template name, sorted ascending, using the connection inherited from MappingList.
 */
package com.velronia.sradef.db;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.SqlClauseBuilder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public final class AccessKeyLister extends MappingList {

	public AccessKeyLister(Connection conn) {
		super(conn);
	}

	public final List listAccessKeys(String tmpltName) {
		String sqlCmd = "select distinct ACCESSKEY from MAPPING where " + SqlClauseBuilder.buildCondition(tmpltName) + " order by ACCESSKEY";

		List accessKeys = null;

		try {
			PreparedStatement stmt = this.connection.prepareStatement(sqlCmd);
			// The fixed SQL text has no placeholders of its own, so any placeholder comes from
			// buildCondition and takes index 1.
			SqlClauseBuilder.bindSiteName(stmt, 1, tmpltName);
			ResultSet rs = stmt.executeQuery();
			accessKeys = new ArrayList();
			while(rs.next()) {
				String query = rs.getString(1);
				accessKeys.add(query);
			} // while
			rs.close();
			stmt.close();
		} catch (SQLException sqle) {
			LoggingFW.log(LoggingFW.ERROR, this, sqle.getMessage(), sqle);
			// Null signals failure, while a query that matches no rows yields an empty list.
			return null;
		}

		return accessKeys;

	}
	
}
