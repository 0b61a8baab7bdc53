package com.velronia.syncrify.client;

/**
 * A file of a profile as the server knows it: the account and profile it belongs to, the
 * top-level folder that holds it (its local path and its name on the server) and the file's
 * path relative to that folder on the server.
 */
public class SyncCandidate {

	private String serverUrl;
	private String userEmail;
	private String password;
	private String encryptionPassword;
	private String profileName;
	private String folderName;
	private String localPath;
	private String relativePath;
	private boolean included;

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public String getUserEmail() {
		return userEmail;
	}

	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getProfileName() {
		return profileName;
	}

	public void setEncryptionPassword(String encryptionPassword) {
		this.encryptionPassword = encryptionPassword;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	/** Local path of the top-level folder that holds the file. */
	public String getTopLevelFolder() {
		return localPath;
	}

	/** Name of the top-level folder on the server. */
	public String getMountingPoint() {
		return folderName;
	}

	public String getRelativePath() {
		return relativePath;
	}

	public void setRelativePath(String relativePath) {
		this.relativePath = relativePath;
	}

	/** False when no top-level folder of the profile holds the file. */
	public boolean isIncluded() {
		return included;
	}

	public void setIncluded(boolean included) {
		this.included = included;
	}
}
