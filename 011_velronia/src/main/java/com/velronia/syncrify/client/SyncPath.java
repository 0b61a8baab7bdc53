package com.velronia.syncrify.client;

/**
 * Pairs a local path with the server path it maps to. SyncProfile.findEntry matches files against
 * the local path by string prefix.
 */
public final class SyncPath {

	private String localPath;
	private String serverPath;

	public SyncPath() {
	}
	
	public SyncPath(String pLocalPath, String pServerPath) {
		localPath = pLocalPath;
		serverPath = pServerPath;
	}
	
	/**
	 * @return the localPath
	 */
	public final String getLocalPath() {
		return localPath;
	}
	
	/**
	 * @return the serverPath
	 */
	public final String getServerPath() {
		return serverPath;
	}

	/**
	 * @param pLocalPath the localPath to set
	 */
	public final void setLocalPath(String pLocalPath) {
		localPath = pLocalPath;
	}

	/**
	 * @param pServerPath the serverPath to set
	 */
	public final void setServerPath(String pServerPath) {
		serverPath = pServerPath;
	}	
}
