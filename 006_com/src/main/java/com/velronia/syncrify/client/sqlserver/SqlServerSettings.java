/*
 * Holds the connection, file and restore options for one SQL Server database on top of the base
 * client settings; the getters for host and port fill in defaults on read.
 */
package com.velronia.syncrify.client.sqlserver;

import com.velronia.syncrify.client.plugin.ClientSettingsBase;

public final class SqlServerSettings extends ClientSettingsBase {
	
	private String sqlServerHost;
	private String instanceName;
	private int port;
	private boolean autoRestore;
	private String dbUser;
	private String dbPassword;
	/**
	 * Starts true, so a fresh object keeps work files until told otherwise; the other booleans
	 * start false.
	 */
	private boolean retainWorkFiles = true;
	
	public String getDatabaseName() {
		return databaseName;
	}
	public String getFileLocation() {
		return fileLocation;
	}
	public String getSqlServerHost() {
		// A null or blank host is replaced by localhost and stored, so every later read, including
		// the XML writer, sees localhost.
		if (sqlServerHost == null || sqlServerHost.trim().length() == 0) sqlServerHost = "localhost";
		return sqlServerHost;
	}
	public String getInstanceName() {
		return instanceName;
	}
	public int getPort() {
		// Zero or negative, including the int default 0 of a fresh object, becomes 1433 and is
		// stored; e.g. setPort(-5) then getPort() gives 1433.
		if (port <= 0) port = 1433;
		return port;
	}
	public String getDbPassword() {
		return dbPassword;
	}
	public String getDbUser() {
		return dbUser;
	}
	public boolean isAutoRestore() {
		return autoRestore;
	}
	public boolean isRetainWorkFiles() {
		return retainWorkFiles;
	}
	public void setAutoRestore(boolean autoRestore) {
		this.autoRestore = autoRestore;
	}
	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}
	public void setFileLocation(String fileLocation) {
		this.fileLocation = fileLocation;
	}
	public void setSqlServerHost(String sqlServerHost) {
		this.sqlServerHost = sqlServerHost;
	}
	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public void setDbPassword(String dbPassword) {
		this.dbPassword = dbPassword;
	}
	public void setRetainWorkFiles(boolean retainWorkFiles) {
		this.retainWorkFiles = retainWorkFiles;
	}
	public void setDbUser(String dbUser) {
		this.dbUser = dbUser;
	}
	private String databaseName;
	private String fileLocation;
}
