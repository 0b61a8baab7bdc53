/*
 * Carries the settings for one backup job: login and server details, the local folder and report
 * file, option flags, the exclusion list and the log stream. The constructor hands all of these
 * in, and getters read them back. Only three things change afterwards, each through its own
 * setter: the MD5 of the encrypted file, the selected file paired with its recursive flag, and the
 * single-thread flag. The object does no work itself. It only holds values, and BackupListener2
 * callbacks take it as an argument.
 */
package com.velronia.syncrify.client;

import java.io.DataOutputStream;
import java.io.File;
import java.util.List;

public final class BackupJob2 {

	private String uid;
	private String password;
	private String profileName;
	private String remoteServer;
	private String serverPath;
	/**
	 * Stays null until setMd5OfEncryptedFile is called; the constructor never sets it.
	 */
	private String md5OfEncryptedFile;

	private File folderToBackup;	
	/**
	 * Null until setSelectedFile is called, which also sets the recursive flag; isRecursive
	 * returns false before then.
	 */
	private File selectedFile = null;
	private File reportFile;

	/**
	 * Defaults to false; only setForceSingleThread changes it.
	 */
	private boolean forceSingleThread;
	private boolean tryToCompress;
	private boolean recursive;
	private boolean deleteFromServer;
	private boolean synchronizeFiles;
	private boolean vssAndRoot = false;

	private ClientProfile profile;
	
	private int buildNumber;
	private int jobNumber;
	private int currentTopLevelFolder;
	private int direction;
	private int backupType;

	private List<String> excludedFiles;

	private String serverUrlForBinaryOperation;
	private String encryptionPassword;
	private String selectionFilter;

	private DataOutputStream logWriter;

	/**
	 * Several parameters are stored under other names: buildNumberOnServer becomes buildNumber,
	 * actualFolderToBackup becomes folderToBackup, folderNameForReporting becomes reportFile,
	 * inclusionList becomes currentTopLevelFolder, type becomes backupType and backupLogWriter
	 * becomes logWriter. No argument is checked for null.
	 */
	public BackupJob2 (int buildNumberOnServer, ClientProfile profile, int jobNumber, boolean tryToCompress, String uid, String password, String profileName, File actualFolderToBackup, String remoteServer, String serverUrlForBinaryOperation, String serverPath, List<String> excludedFiles, DataOutputStream backupLogWriter, String encryptionPassword, String selectionFilter,  File folderNameForReporting, boolean deleteFromServer, boolean synchronizeFiles, int inclusionList, int direction, int type, boolean vssAndRoot) {
		this.buildNumber = buildNumberOnServer;
		this.jobNumber = jobNumber;
		this.tryToCompress = tryToCompress;
		this.uid = uid;
		this.password = password;
		this.profileName = profileName;
		this.folderToBackup = actualFolderToBackup;
		this.remoteServer = remoteServer;
		this.serverUrlForBinaryOperation = serverUrlForBinaryOperation;
		this.serverPath = serverPath;
		// Keeps the caller's list itself, not a copy, so later changes the caller makes to it are
		// seen through getExcludedFiles.
		this.excludedFiles = excludedFiles;
		this.logWriter = backupLogWriter;
		this.encryptionPassword = encryptionPassword;
		this.selectionFilter = selectionFilter;
		this.reportFile = folderNameForReporting;
		this.deleteFromServer = deleteFromServer;
		this.synchronizeFiles = synchronizeFiles;
		this.currentTopLevelFolder = inclusionList;
		this.direction = direction;
		this.backupType = type;
		this.vssAndRoot = vssAndRoot;
		this.profile = profile;
	}
	
	public final File getFolderToBackup() {
		return folderToBackup;
	}
	
	public final DataOutputStream getLogWriter() {
		return logWriter;
	}

	public final int getBackupType() {
		return backupType;
	}

	public final int getBuildNumber() {
		return buildNumber;
	}

	public final int getCurrentTopLevelFolder() {
		return currentTopLevelFolder;
	}

	public final int getDirection() {
		return direction;
	}

	public final String getEncryptionPassword() {
		return encryptionPassword;
	}

	public final List<String> getExcludedFiles() {
		return excludedFiles;
	}

	public final File getReportFile() {
		return reportFile;
	}

	public final int getJobNumber() {
		return jobNumber;
	}

	public final String getMd5OfEncryptedFile() {
		return md5OfEncryptedFile;
	}

	public final String getPassword() {
		return password;
	}

	public final ClientProfile getProfile() {
		return profile;
	}
	
	public final String getProfileName() {
		return profileName;
	}

	public final String getRemoteServer() {
		return remoteServer;
	}

	public final File getSelectedFile() {
		return selectedFile;
	}

	public final String getSelectionFilter() {
		return selectionFilter;
	}

	public final String getServerPath() {
		return serverPath;
	}
	
	public final String getServerUrlForBinaryOperation() {
		return serverUrlForBinaryOperation;
	}

	public final String getUid() {
		return uid;
	}

	public final boolean isDeleteFromServer() {
		return deleteFromServer;
	}

	public final boolean isRecursive() {
		return recursive;
	}

	public final boolean isSynchronizeFiles() {
		return synchronizeFiles;
	}
	
	public final boolean isTryToCompress() {
		return tryToCompress;
	}

	public final boolean isVssAndRoot() {
		return vssAndRoot;
	}

	public final void setMd5OfEncryptedFile(String md5OfEncryptedFile) {
		this.md5OfEncryptedFile = md5OfEncryptedFile;
	}

	/**
	 * Sets the file and its recursive flag together, so the two always describe the same
	 * selection.
	 */
	public final void setSelectedFile(File selectedFileOrFolder, boolean recursive) {
		this.selectedFile = selectedFileOrFolder;
		this.recursive = recursive;
	}

	public final boolean isForceSingleThread() {
		return forceSingleThread;
	}

	public final void setForceSingleThread(boolean forceSingleThread) {
		this.forceSingleThread = forceSingleThread;
	}

}
