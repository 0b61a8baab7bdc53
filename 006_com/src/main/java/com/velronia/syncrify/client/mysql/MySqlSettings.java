package com.velronia.syncrify.client.mysql;

import com.velronia.syncrify.client.plugin.ClientSettingsBase;

/**
 * Settings of the MySQL plug-in: the database to dump, where the dump is written, the server to
 * connect to and what to do with the work files.
 */
public final class MySqlSettings extends ClientSettingsBase {

	private String databaseName;
	private String fileLocation;
	private String host;
	private int port;
	private String user;
	private String password;
	private boolean autoRestore;
	private boolean retainWorkFiles = true;

	public String getDatabaseName() {
		return databaseName;
	}
	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}
	public String getFileLocation() {
		return fileLocation;
	}
	public void setFileLocation(String fileLocation) {
		this.fileLocation = fileLocation;
	}
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public boolean isAutoRestore() {
		return autoRestore;
	}
	public void setAutoRestore(boolean autoRestore) {
		this.autoRestore = autoRestore;
	}
	public boolean isRetainWorkFiles() {
		return retainWorkFiles;
	}
	public void setRetainWorkFiles(boolean retainWorkFiles) {
		this.retainWorkFiles = retainWorkFiles;
	}
}
