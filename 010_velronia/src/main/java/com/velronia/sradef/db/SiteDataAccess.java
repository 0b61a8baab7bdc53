package com.velronia.sradef.db;

import java.sql.Connection;

/**
 * Adds nothing to DomainList but a constructor taking the connection.
 */
public final class SiteDataAccess extends DomainList {

	/**
	 * Initializing constructor.
	 * @param conn Connection to the database. 
	 */
	public SiteDataAccess(Connection conn) {
		super(conn);
	}


}
