/*
 * Sample server-side checks that work out where a user's uploaded file lives and whether a
 * request's user is known. Both ask a new SampleUserManager for the user's holder. getAbsoluteFile
 * creates the user's directory if needed and joins the client IP, the server path and the relative
 * path beneath it. It returns null when the user is unknown, when the directory cannot be created,
 * or when the resolved path escapes that directory. isWithin does that last test on canonical
 * paths, and isAcceptable reports only whether a holder exists for the given email and password.
 */
package com.velronia.syncrify.api;

import com.velronia.crypto.FileUtils;
import com.velronia.common.util.log.ErrorLogger;
import com.velronia.syncrify.user.UserHolder;
import com.velronia.syncrify.user.UserManager;

import java.io.File;
import java.io.IOException;

public class SampleSyncManager {
	
	public File getAbsoluteFile(String pUserEmail, String pClientIpAddress, String pServerPath, 
			String pRelativePath) {
		UserManager userManager = new SampleUserManager();
		// The holder is looked up by email alone, with a null password.
		UserHolder userHolder = userManager.fetchUserHolder(pUserEmail, null);
		if (userHolder == null) {
			return null;
		}
		
		File userDirectory = userHolder.getUserDirectory();
		// mkdirs may fail silently, so the second exists check below is what decides whether to
		// log and return null.
		if (!userDirectory.exists()) {
			userDirectory.mkdirs();
		}
		if (!userDirectory.exists()) {
			ErrorLogger.log(40000, this, "Unable to access " + userDirectory.getAbsolutePath() + ". Path not found.");
			return null;
		}
		File theFile = new File(userDirectory, FileUtils.SEPARATOR + pClientIpAddress + 
				FileUtils.SEPARATOR + pServerPath + FileUtils.SEPARATOR + pRelativePath);
		if (!isWithin(userDirectory, theFile)) {
			ErrorLogger.log(40000, this, "Unable to access " + theFile.getPath() + ". Path is outside " + userDirectory.getAbsolutePath() + ".");
			return null;
		}
		return theFile;
	}

	private static boolean isWithin(File pBase, File pFile) {
		try {
			String base = pBase.getCanonicalPath();
			String path = pFile.getCanonicalPath();
			// The trailing separator keeps a sibling that only shares the prefix out: base
			// /backup/u accepts /backup/u/f and rejects /backup/u2/f. Canonical paths have ..
			// segments resolved before the comparison.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.equals(base) || path.startsWith(prefix);
		}
		catch (IOException ioe) {
			// A path that cannot be canonicalized counts as outside the base.
			return false;
		}
	}

	public boolean isAcceptable(String pUserEmail, String pUserPassword, 
			String pClientIpAddress, String pUrl, String pRequestType, 
			StringBuffer pStringBufferForError) {
		UserManager userManager = new SampleUserManager();
		UserHolder httpUserHolder = userManager.fetchUserHolder(pUserEmail, pUserPassword);
		if (httpUserHolder == null) {
			// No such user is available
			return false;
		}
		
		// Everything is in place then
		return true;
	}
}
