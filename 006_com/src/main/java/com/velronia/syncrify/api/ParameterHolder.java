/*
 * Mutable bean carrying the server address, credentials, server path, starting file, direction,
 * compression, delete flag and selection filter for one synchronization run. A caller fills it
 * through setters and a consumer reads it back through getters. No value is validated here.
 */
package com.velronia.syncrify.api;

import java.io.File;

/**
 * Holds information necessary to upload or download a file
 */
public class ParameterHolder {
	
	private boolean compressionEnabled;
	private boolean deleteFilesFromServer = false;
	private File startingFile;
	/**
	 * password, serverUrl and userId stay null until their setters are called.
	 */
	private String password;
	/**
	 * Default server path used whenever setServerPath is never called.
	 */
	private String serverPath = "files";
	private String serverUrl;
	private String userId;
	/**
	 * Defaults to 0; isSynchronizFiles reports true only for the values 1 and 2.
	 */
	private int direction;
	
	/**
	 * Empty rather than null by default, so getSelectionFilter returns a string even when no
	 * filter was set.
	 */
	private String selectionFilter = "";

	public int getDirection() {
		return this.direction;
	}

	public String getPassword() {
		return this.password;
	}

	public String getSelectionFilter() {
		return this.selectionFilter;
	}

	public String getServerPath() {
		return this.serverPath;
	}

	public String getServerUrl() {
		return this.serverUrl;
	}

	public File getStartingFile() {
		return this.startingFile;
	}

	public String getUserId() {
		return this.userId;
	}

	public boolean isCompressionEnabled() {
		return this.compressionEnabled;
	}

	public boolean isDeleteFilesFromServer() {
		return this.deleteFilesFromServer;
	}
	
	/**
	 * true if the direction is set to synchronize files
	 */
	public boolean isSynchronizFiles() {
        return (this.direction == 2 || this.direction == 1);
    }
	
	/* ------------------------------------------------------------------
	 
	 Setters
	 
	 ------------------------------------------------------------------*/

	public void setCompressionEnabled(boolean compressionEnabled) {
		this.compressionEnabled = compressionEnabled;
	}

	public void setDeleteFilesFromServer(boolean deleteFilesFromServer) {
		this.deleteFilesFromServer = deleteFilesFromServer;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setSelectionFilter(String selectionFilter) {
		this.selectionFilter = selectionFilter;
	}

	public void setServerPath(String serverPath) {
		this.serverPath = serverPath;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public void setStartingFile(File startingFile) {
		this.startingFile = startingFile;
	}

	public void setSynchronizFiles(boolean synchronizeFiles) {
		this.direction = 1;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
