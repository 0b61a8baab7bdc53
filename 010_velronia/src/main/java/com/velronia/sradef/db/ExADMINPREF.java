package com.velronia.sradef.db;

import java.sql.Connection;

/**
 * Adds attach and detach, so one instance can move between connected and read only modes.
 */
public class ExADMINPREF extends DaoADMINPREF {
	
	protected boolean fromDB = false;
	
	/**
	 * Constructor to create an instance of the ExADMINPREF object. 
	 * <p>
	 * Since a database connection is passed in, delete, update, insert 
	 * and load operations are allowed on the object.
	 * 
	 * @param dbc JDBC connection to the database.
	 */
	public ExADMINPREF(Connection dbc) {
		super(dbc);
	}

	/**
	 * Constructor to create an instance of the ExADMINPREF object. 
	 * <p>
	 * Use this constructor if a database connection will be attached and detached at a later time. 
	 */
	public ExADMINPREF() {
		super();
	}

	
	/**
	 * Attaching clears read only. Detaching drops the connection and makes the object read only
	 * again.
	 */
	public final void attach(Connection connection) {
		dbConn = connection;
		readOnly = false;
	}
	
	public final void detach() {
		dbConn = null;
		readOnly = true;
	}
	
}
