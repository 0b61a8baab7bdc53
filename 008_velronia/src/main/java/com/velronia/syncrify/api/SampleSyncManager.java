package com.velronia.syncrify.api;

import com.velronia.archive.GlobalUtils;
import com.velronia.logging.ActivityLog;
import com.velronia.syncrify.usermanager.UserHolder;

import java.io.File;
import java.io.IOException;

/**
 * A sample sync manager. 
 * 
 * This SyncManager does not perform any backup/restore operation. Its only purpose is 
 * to provide directory location on the server for the respective directories.  
 *
 */
public class SampleSyncManager {

	/**
	 * Fetches the absolute file path on the server. The user directory is
	 * created if it does not exist.
	 * 
	 * @param user Name of the connected user
	 * @param sDrive Drive part of the path
	 * @param sPath Directory part of the path
	 * @param shortName Name of the file
	 * @return A concatenated path of the destination file for the backup, or null
	 *         if the user is unknown or the user directory is not accessible
	 */
	public File getAbsoluteFile(String user, String sDrive, String sPath, String shortName) {
		SampleUserManager um = new SampleUserManager();
		UserHolder userHolder = um.fetchUserHolder(user, null);
		if (userHolder == null) return null;
		File userDirectory = userHolder.getUserDirectory();
		// A failed mkdirs is caught by the existence check that follows, not by its return value.
		if (!userDirectory.exists()) userDirectory.mkdirs();
		if (!userDirectory.exists()) {
			ActivityLog.log(40000, this, "Unable to access " + userDirectory.getAbsolutePath() + ". Path not found." );
			return null;
		}
		// Null parts become the text "null" in the path.
		File target = new File(userDirectory, GlobalUtils.FILE_SEPARATOR + sDrive + GlobalUtils.FILE_SEPARATOR + sPath + GlobalUtils.FILE_SEPARATOR + shortName);
		try {
			// Canonical paths resolve ".." and links, so a part that escapes the user directory
			// yields null. Requiring the base plus a separator stops a sibling such as "/data/u10"
			// matching "/data/u1".
			String base = userDirectory.getCanonicalPath();
			String path = target.getCanonicalPath();
			if (!path.equals(base) && !path.startsWith(base + File.separator)) return null;
		} catch (IOException e) {
			return null;
		}
		return target;
	}

	/**
	 * Dummy validation routine. The request is accepted if the user is known.
	 * 
	 * @return true If the parameters are considered valid.
	 */
	public boolean isAcceptable(String user, String password, String sDrive, String sPath, String shortName, StringBuffer sPassMsg) {
		// Only the user id decides the result; the password and path arguments do not change it.
		SampleUserManager um = new SampleUserManager();
		UserHolder userHolder = um.fetchUserHolder(user, password);
		if (userHolder == null) return false;
		return true;
	}

}
