package com.velronia.sradef.db;

import java.sql.Connection;

/**
 * Adds nothing to MapCategoryList but a constructor taking the connection.
 */
public final class AuxiliaryDataAccess extends MapCategoryList {

	/**
	 * Initializing constructor.
	 * @param conn Connection to the database. 
	 */
	public AuxiliaryDataAccess(Connection conn) {
		super(conn);
	}
	
}
