package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Cursor over the MAPCATEGORY view rows of a category page.
 */
public final class MapCategoryCursor extends MapCategoryList {

	public MapCategoryCursor(Connection connection) {
		super(connection);
	}

	/**
	 * Loads the rows matching the where clause; returns their number.
	 */
	public final int select(String where) throws SQLException {
		return load(where);
	}
}
