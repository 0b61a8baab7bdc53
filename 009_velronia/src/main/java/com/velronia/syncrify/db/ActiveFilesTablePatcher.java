/*
 * Rebuilds the ACTIVEFILES table from scratch during schema setup. If the table exists, it is
 * dropped over a pooled connection. The table and an index on FILENAME are then created through
 * the inherited createTableIfMissing and createIndexIfMissing helpers. The drop must run first
 * because those helpers skip objects that already exist, so the new column layout only lands once
 * the old table is gone.
 */
package com.velronia.syncrify.db;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.database.ConnectionPool;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.DatabaseSchema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Drops the ACTIVEFILES table if it exists and recreates it together with
 * its index.
 */
public final class ActiveFilesTablePatcher extends DatabaseSchema {

	@Override
	public final void createSchema() throws VelroniaException {

		// The pool's leak timeout is raised before a connection is borrowed for the drop.
		ConnectionPool.setLeakTimeout(2880);

		String tableName = "ACTIVEFILES";
		if (tableExists(tableName)) {

			Connection connection = null;
			boolean connected = true;
			try {
				// A failed borrow is logged and clears connected, so no statement is created on a
				// null connection.
				connection = ConnectionPool.getInstance().borrowConnection(null);
			} catch (SQLException e) {
				LoggingFW.log(LoggingFW.ERROR, this, "Unable to connect to database. " + e.getMessage(), e);
				connected = false;
			}

			// Without a connection the old table is not dropped, but creation below is still attempted
			if (connected) {
				Statement statement = null;
				try {
					statement = connection.createStatement();
					// The table name comes from the local constant, not from any request input.
					statement.executeUpdate("drop table " + tableName);
					statement.close();
				    LoggingFW.log(LoggingFW.INFO, this, "Successfully remove necessary tables.");
				} catch (Exception e) {
				    LoggingFW.log(LoggingFW.ERROR, this, "Unable to initialize SQL tables. " + e.getMessage(), e);
				} finally {
				    // The connection goes back to the pool in finally, whether the drop succeeded
				    // or threw.
				    ConnectionPool.getInstance().releaseConnection(connection);
				}
			}
		} else {
			LoggingFW.log(LoggingFW.DEBUG, "SyncrifyDBPatcher", tableName + " does not exist. No need to drop it.");
		}

		// 110 is only the initial capacity; StringBuffer grows if the DDL text is longer.
		StringBuffer sb = new StringBuffer(110);
		sb.append("create table ACTIVEFILES(\r\n");
		sb.append("    JOBNUMBER int,\r\n");
		sb.append("    SEQNUM int,\r\n");
		sb.append("    FILENAME varchar(2000),\r\n");
		sb.append("    ACTION int\r\n)");
		createTableIfMissing(tableName, sb.toString());
		
		// Runs after the table step so the index has a table to attach to.
		createIndexIfMissing("IDX_CUSTCONF", "create index idx_af on ACTIVEFILES(FILENAME)");
	}
}
