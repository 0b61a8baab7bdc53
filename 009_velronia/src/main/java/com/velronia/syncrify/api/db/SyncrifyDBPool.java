/*
 * Builds one process-wide connection pool from the AppConfig keys defined in SyncrifyDBManager and
 * starts its ping thread. fillPool is the only entry point. The first successful call registers a
 * JDBC driver through the extension class loader when extension jars exist, constructs the pool
 * and launches DBPingTask, and later calls return that same instance. Each failed construction is
 * counted, and its message is kept for getLastError. The pingEnabled and closed fields are read by
 * DBPingTask.
 */
package com.velronia.syncrify.api.db;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.database.ConnectionPool;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.c.DriverWrapper;
import com.velronia.syncrify.extension.ExtensionClassLoader;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;

public final class SyncrifyDBPool extends ConnectionPool {

	private static SyncrifyDBPool instance = null;

	/**
	 * Used by the monitoring thread (Ping Task). If false, the ping activity will not run.
	 */
	boolean pingEnabled = true;

	/**
	 * Indicates whether or not the pool is shutting down. Used by the monitoring thread (Ping Task).
	 */
	boolean closed = false;

	private static String lastError = null; // Set to null only at the beginning
	private static int failureCount = 0;

	private SyncrifyDBPool(String connURL, String loginID, String loginPwd, String jdbcDriverURL, int initialSize, int increment) throws ClassNotFoundException, SQLException {
		// initialSize and increment are not used; the superclass always receives 3 and 1.
		super(connURL, loginID, loginPwd, jdbcDriverURL, 3, 1);
	}

	public static ConnectionPool fillPool() {
		if (instance == null) {

			try {

				// failureCount grows only in the catch blocks below, so after three failed
				// constructions every call returns null without trying again.
				if (failureCount >= 3) {
					// Let's not try more than 3 times...
					LoggingFW.log(LoggingFW.ERROR, "SyncrifyDBPool", "Total failure count is greater than 3. Giving up...");
					return null;
				}

				// Failures while registering the extension driver are only logged and are not
				// counted; construction below still runs.
				if (ExtensionClassLoader.getInstance().getJarCount() > 0) {
					// Load the database driver in the Extension Class Loader
					try {
						Class clazz = ExtensionClassLoader.getInstance().loadClass(AppConfig.getInstance().getStringValue(SyncrifyDBManager.DBCONF_DRIVER_CLASS));
						Driver d = (Driver)clazz.newInstance();
						DriverManager.registerDriver(new DriverWrapper(d));
						LoggingFW.log(LoggingFW.DEBUG, "SyncrifyDBPool", "New JDBC driver registered.");
					} catch (SQLException ex) {
						LoggingFW.log(LoggingFW.ERROR, "SyncrifyDBPool", "SQL error while loading JDBC driver." + ex.getMessage(), ex);
					} catch(ClassNotFoundException ex) {
						LoggingFW.log(LoggingFW.ERROR, "SyncrifyDBPool", ex.getMessage());
					} catch(InstantiationException ex) {
						LoggingFW.log(LoggingFW.ERROR, "SyncrifyDBPool", "Instantiation exception while loading JDBC driver. " + ex.getMessage());
					} catch(IllegalAccessException ex) {
						LoggingFW.log(LoggingFW.ERROR, "SyncrifyDBPool", "Illegal access exception while loading JDBC driver. " + ex.getMessage());
					}
				}

				ConnectionPool.loadDriver = false;
				instance = new SyncrifyDBPool(AppConfig.getInstance().getStringValue(SyncrifyDBManager.DBCONF_CONN_URL), AppConfig.getInstance().getStringValue(SyncrifyDBManager.DBCONF_USER), AppConfig.getInstance().getStringValue(SyncrifyDBManager.DBCONF_PWD), AppConfig.getInstance().getStringValue(SyncrifyDBManager.DBCONF_DRIVER_CLASS), 3, 1);

				// Started only after construction has succeeded, so a failed attempt starts no
				// ping thread.
				DBPingTask pingThread = new DBPingTask(instance);
				new Thread(pingThread).start();
				
			} catch (java.sql.SQLException sql) {
				LoggingFW.log(LoggingFW.ERROR, "SyncrifyDBPool", "Unable to establish connection to the database. " + sql.getMessage());
				lastError = sql.getMessage();
				failureCount++;
			} catch (ClassNotFoundException fnf) {
				LoggingFW.log(LoggingFW.ERROR, "SyncrifyDBPool", "Unable to load JDBC driver. " + fnf.getMessage());
				lastError = fnf.getMessage();
				failureCount++;
			}
		}

		return instance;
	}

	public static String getLastError() {
		return lastError;
	}

}
