/*
 * Prepares a Derby database on first use and caches one shared manager. The constructor can wipe
 * the local "db" folder, then points Derby at it and sets the port. In networked mode it starts
 * the network server and waits for a ping, then loads the driver and opens the connection pool.
 * Failures are logged, never thrown.
 */
package com.velronia.sradef.db;

import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.database.ConnectionPool;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;

import org.apache.derby.drda.NetworkServerControl;

public final class DbManager {
	private static DbManager instance = null;
	private NetworkServerControl server;

	private DbManager() {
		File dataFolder = new File("db");

		if (StaticConfig.getInstance().isInitializeDbAtStartup()) {
			// Delete the database folder and start it from scratch
			LoggingFW.log(LoggingFW.INFO, this, "Reinitializing database...");
			GenericUtils.deleteRecursively(dataFolder);
		}

		if (dataFolder.exists() == false) {
			dataFolder.mkdir();
		}
		// These properties must be set before startServer and the driver load, because Derby reads
		// them when its engine boots.
		System.setProperty("derby.system.home", dataFolder.getAbsolutePath());
		System.setProperty("derby.drda.portNumber",StaticConfig.getInstance().getDbPort()+""); 

		try {
			// Ensure derby is up and running
			if (StaticConfig.getInstance().getDbType() == StaticConfig.DBTYPE_NETWORKED) {
				startServer();
			}

			LoggingFW.log(LoggingFW.DEBUG, this, "DB Driver = " + StaticConfig.getInstance().getDbDriver()); 
			LoggingFW.log(LoggingFW.DEBUG, this, "DB URL = " + StaticConfig.getInstance().getFullConnectionUrl()); 
			LoggingFW.log(LoggingFW.DEBUG, this, "DB User = " + StaticConfig.getInstance().getDbUser()); 
			LoggingFW.log(LoggingFW.DEBUG, this, "DB Password = ********"); 
			LoggingFW.log(LoggingFW.DEBUG, this, "DB Name = " + StaticConfig.getInstance().getDbName()); 
			Class.forName(StaticConfig.getInstance().getDbDriver()).newInstance();

			ConnectionPool.create(StaticConfig.getInstance().getFullConnectionUrl(), StaticConfig.getInstance().getDbUser(),
					StaticConfig.getInstance().getDbPassword(), StaticConfig.getInstance().getDbDriver(),
					1, 1,
					"select 'hello' from SYSIBM.SYSDUMMY1");

		} catch (Exception e) {
			// The instance is still created and cached after a failure here, so later getInstance
			// calls do not retry the connection.
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to connect to Database. " + e.getMessage(), e); 
		}
	}

	public static DbManager getInstance() {
		// This is checked before the cache, so callers get null whenever RDBMS is disabled and
		// must handle it.
		if (StaticConfig.getInstance().isRdbmsEnabled() == false) {
			return null;
		}
		if (instance == null) {
			instance = new DbManager();
		}
		return instance;
	}

	private boolean startServer() {
		try {
			server = new NetworkServerControl(); 
			server.start(null); // log out to null
		} catch (Exception e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to start database. " + e.getMessage(), e); 
		}

		int count;
		boolean pingSuccessful;
		String errMsg;

		errMsg = "";
		// With the default of 5 tries and a 2000 ms sleep after each failed ping, startup waits
		// about 10 seconds before giving up. A non-numeric property makes parseInt throw, which
		// the constructor catches.
		count = Integer.parseInt(System.getProperty("db.ping.iteration", "5")); 
		pingSuccessful = false;
		for (int i = 0; i < count; i++) {
			try {
				server.ping();

				LoggingFW.log(LoggingFW.DEBUG, this, "Database server successfully started."); 
				pingSuccessful = true;
				break;
			} catch (Exception e) {
				errMsg = e.getMessage();

				try {
					Thread.sleep(2000);
				} catch (InterruptedException e2) {
				}
			}
		}

		if (pingSuccessful == false) {
			LoggingFW.log(LoggingFW.ERROR, this, "Database ping failed. " + errMsg); 
		}

		return pingSuccessful;
	}
}
