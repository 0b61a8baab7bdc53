package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * Cursor over the MAPPING rows of the handlers' page lists.
 */
public final class AccessKeyList extends MappingList {

	public AccessKeyList(Connection connection) {
		super(connection);
	}

	/**
	 * Loads the rows matching the where clause; returns their number.
	 */
	public final int query(String where) throws SQLException {
		return load(where);
	}

	public final void select(String where) throws SQLException {
		load(where);
	}

	public final ExMAPPING getCurrent() {
		return current();
	}

	/**
	 * The distinct access keys of the site's pages.
	 */
	public final List getKeys(String siteRoot) {
		return new AccessKeyLister(connection).listAccessKeys(siteRoot);
	}
}
