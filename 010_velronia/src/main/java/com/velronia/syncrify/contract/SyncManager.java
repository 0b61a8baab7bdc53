package com.velronia.syncrify.contract;

import java.io.File;

/**
 * The classes that implement this interface provide methods that:
 * 
 * 1. Accept or reject a request from the client to upload or download a file to/from the server.
 * 
 * 2. Tell syncrify where to store or where to look for a file that was uploaded or downloaded to/from the client.
 * 
 */

public interface SyncManager {

	/**
	 * This method decides if the request from a client for a file should be rejected or accepted.
	 *
	 * @param profile
	 *            The user ID
	 * @param profileId
	 *            The user provided profile name
	 * @param relPath
	 *            The path of the file
	 * @param fileName
	 *            The name of the file
	 * @param resource
	 * @param failureReason
	 *            Receives the reason why this request was rejected
	 * @return true if the request is accepted
	 */
	public boolean isAcceptable(String profile, String profileId, String relPath, String fileName, String resource, StringBuffer failureReason);
	
	/**
	 * This method tells the caller where to store or look for a file.
	 * 
	 * @param profile
	 *            The user ID
	 * @param profileId
	 *            The user provided profile name
	 * @param relPath
	 *            The path of the file
	 * @param fileName
	 *            The name of the file
	 * @return The absolute file
	 */

	public File getAbsoluteFile(String profile, String profileId, String relPath, String fileName);
}
