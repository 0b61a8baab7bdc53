package com.velronia.syncrify.api;

import java.io.File;

/**
 * Collects all setting values that are accessed by the application at different places. 
 */
public class ParameterHolder {
	private String userId;					// User email address, its userID
	private String password;
	private String serverUrl;
	/**
	 * Defaults to "files"; SyncrifyAPI uses it as the server side of the single SyncPath it
	 * builds.
	 */
	private String serverPath = "files";
	private boolean compressionEnabled;
	/**
	 * Must be set before SyncrifyAPI.synchronizeFiles runs, which calls getAbsolutePath on it
	 * without a null check.
	 */
	private File startingFile;
	/**
	 * By default server copies are kept and synchronizFiles is on, unless a caller changes them.
	 */
	private boolean deleteFilesFromServer = false;
	private boolean synchronizFiles = true;
	
	
	public String getPassword() {
		return password;
	}
	
	public String getServerPath() {
		return serverPath;
	}

	/**
	 * @return the serverUrl
	 */
	public String getServerUrl() {
		return serverUrl;
	}

	/**
	 * @return the startingFile
	 */
	public File getStartingFile() {
		return startingFile;
	}
	
	public String getUserId() {
		return this.userId;
	}
	
	/**
	 * @return the compressionEnabled
	 */
	public boolean isCompressionEnabled() {
		return compressionEnabled;
	}
	
	/**
	 * @return the deleteFilesFromServer
	 */
	public boolean isDeleteFilesFromServer() {
		return deleteFilesFromServer;
	}
	

	public boolean isSynchronizFiles() {
		return synchronizFiles;
	}

	/**
	 * @param compressionEnabled the compressionEnabled to set
	 */
	public void setCompressionEnabled(boolean compressionEnabled) {
		this.compressionEnabled = compressionEnabled;
	}
	
	public void setDeleteFilesFromServer(boolean deleteFilesFromServer) {
		this.deleteFilesFromServer = deleteFilesFromServer;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setServerPath(String serverPath) {
		this.serverPath = serverPath;
	}

	/**
	 * @param serverUrl the serverUrl to set
	 */
	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	/**
	 * @param startingFile the startingFile to set
	 */
	public void setStartingFile(File startingFile) {
		this.startingFile = startingFile;
	}
	
	/**
	 * @param synchronizFiles the synchronizFiles to set
	 */
	public void setSynchronizFiles(boolean synchronizFiles) {
		this.synchronizFiles = synchronizFiles;
	}
	
	/**
	 * @param userId the userId to set
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}
}
