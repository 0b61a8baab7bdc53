package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Cursor over the CATEGORY rows below a category tree.
 */
public final class ParentTreeCursor extends CategoryList {

	public ParentTreeCursor(Connection connection) {
		super(connection);
	}

	/**
	 * Loads the rows matching the where clause; returns their number.
	 */
	public final int select(String where) throws SQLException {
		return load(where);
	}
}
