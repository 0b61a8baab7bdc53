/*
 * Prepares a local Derby database once per process and passes its connection settings to the
 * shared ConnectionPool. The private constructor optionally wipes the "db" directory, points Derby
 * at it, starts a network server when the configured type is networked, loads the driver and
 * initializes the pool. Failures are logged rather than thrown, so the instance exists even if the
 * database never came up. getInstance returns null whenever RDBMS support is disabled.
 */
package com.velronia.sradef.db;

import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;

import org.apache.derby.drda.NetworkServerControl;

public final class DatabaseManager {

	private static DatabaseManager instance = null;
	private NetworkServerControl server;

	private DatabaseManager () {

		// Remove previous DB if asked for (so that we can work on a fresh DB)
		File f = new File("db");
		
		// The whole directory is deleted, so every table and row is lost; the existence check
		// below then recreates it empty.
		if (StaticConfig.getInstance().isInitializeDbAtStartup()) {
			LoggingFW.log(LoggingFW.INFO, this, "Reinitializing database...");
			GenericUtils.deleteDirectory(f);
		}
		if (!f.exists()) {
			f.mkdir();
		}
		// Set before the server starts and the driver loads, so Derby boots with this directory as
		// its home.
		System.setProperty("derby.system.home", f.getAbsolutePath());
		
		System.setProperty("derby.drda.portNumber", "" + StaticConfig.getInstance().getDbPort());

		try {

			// A networked database type runs Derby as a network server
			if (StaticConfig.getInstance().getDbType() == StaticConfig.DBTYPE_NETWORKED) {
				this.startServer ();
			}

			LoggingFW.log(LoggingFW.DEBUG, this, "DB Driver = " + StaticConfig.getInstance().getDbDriver());
			LoggingFW.log(LoggingFW.DEBUG, this, "DB URL = " + StaticConfig.getInstance().getFullConnectionUrl());
			LoggingFW.log(LoggingFW.DEBUG, this, "DB User = " + StaticConfig.getInstance().getDbUser());
			LoggingFW.log(LoggingFW.DEBUG, this, "DB Password = ********");
			LoggingFW.log(LoggingFW.DEBUG, this, "DB Name = " + StaticConfig.getInstance().getDbName());

			// A wrong driver class name lands in the catch below and is only logged, leaving the
			// pool uninitialized.
			Class.forName(StaticConfig.getInstance().getDbDriver()).newInstance();
			ConnectionPool.initialize(StaticConfig.getInstance().getFullConnectionUrl(), StaticConfig.getInstance().getDbUser(),
			StaticConfig.getInstance().getDbPassword(), 
			StaticConfig.getInstance().getDbDriver(), 1, 1, 
			// Validation query for pooled connections
			"select 'hello' from SYSIBM.SYSDUMMY1");

		} catch (Exception ex) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to connect to Database. " + ex.getMessage(), ex);
		}

	}

	public static DatabaseManager getInstance () {
		if (!StaticConfig.getInstance().isRdbmsEnabled()) {
			return null;
		}
		
		// Created on the first call while RDBMS is enabled; later calls return the same object
		// even if its setup failed.
		if (instance == null) {
			instance = new DatabaseManager();
		}
		return instance;

	}
	
	private boolean startServer () {
		
		// Start the server...
		try {
			server = new NetworkServerControl();
			server.start(null);
		} catch (Exception e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to start database. " + e.getMessage(), e);
		}
		
		// Wait for a connection or... try a few times...
		boolean dbInitialized = false;
		String error = "";
		// Pings up to db.ping.iteration times (default 5), sleeping 2000 ms only after a failed
		// ping; with the default, giving up takes about ten seconds.
		int dbPingIteration = Integer.parseInt(System.getProperty("db.ping.iteration", "5"));
		for(int c = 0; c < dbPingIteration; c++) {		
			try {
				server.ping();
				LoggingFW.log(LoggingFW.DEBUG, this, "Database server successfully started.");
				dbInitialized = true;
				break;
			} catch (Exception ex) {
				error = ex.getMessage();
			}

			// Wait a couple of seconds before trying again...
			try {
				Thread.sleep(2000);
			} catch (InterruptedException f) {}
		}

		if (!dbInitialized) {
			LoggingFW.log(LoggingFW.ERROR, this, "Database ping failed. " + error);
		}
		
		return dbInitialized;
	}

}
