package com.velronia.syncrify.api;

import java.io.File;

/**
 * Settings for one SyncrifyAPI run. Compression is off unless set; the starting file, password,
 * server URL and user id stay null until set.
 */
public class ParameterHolder {
	private boolean compressionEnabled;
	private File startingFile;
	private String password;
	/**
	 * Relative to the user's area on the server; defaults to "files".
	 */
	private String serverPath;			// Starting directory on the server 
	/**
	 * Empty by default. It is passed unchanged into the included object built by SyncrifyAPI.
	 */
	private String selectionFilter;		// Files to be selected or excluded from synchronization 
	private String serverUrl;
	private String userId;
	/**
	 * Off by default, so server files missing on the client are kept.
	 */
	private boolean deleteFilesFromServer; // Shall we delete files from the server that are not available on the client
	/**
	 * On by default. When false, SyncrifyAPI marks the profile suspended instead of skipping the
	 * call.
	 */
	private boolean synchronizeFiles;
	
	public ParameterHolder(){
		serverPath 				= "files";
		selectionFilter 		= "";
		deleteFilesFromServer 	= false;
		synchronizeFiles 		= true;
	}
	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}
	/**
	 * @return the serverPath
	 */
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
	/**
	 * @return the userId
	 */
	public String getUserId() {
		return userId;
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
	/**
	 * @return the synchronizeFiles
	 */
	public boolean isSynchronizFiles() {
		return synchronizeFiles;
	}
	/**
	 * @param compressionEnabled the compressionEnabled to set
	 */
	public void setCompressionEnabled(boolean compressionEnabled) {
		this.compressionEnabled = compressionEnabled;
	}
	/**
	 * @param deleteFilesFromServer the deleteFilesFromServer to set
	 */
	public void setDeleteFilesFromServer(boolean deleteFilesFromServer) {
		this.deleteFilesFromServer = deleteFilesFromServer;
	}
	/**
	 * @param password the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}
	/**
	 * @param serverPath the serverPath to set
	 */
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
	 * @param synchronizeFiles the synchronizeFiles to set
	 */
	public void setSynchronizFiles(boolean synchronizeFiles) {
		this.synchronizeFiles = synchronizeFiles;
	}
	/**
	 * @param userId the userId to set
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}
	/**
	 * @param selectionFilter the selectionFilter to set
	 */
	public void setSelectionFilter(String selectionFilter) {
		this.selectionFilter = selectionFilter;
	}
	/**
	 * @return the selectionFilter
	 */
	public String getSelectionFilter() {
		return selectionFilter;
	}
	
}
