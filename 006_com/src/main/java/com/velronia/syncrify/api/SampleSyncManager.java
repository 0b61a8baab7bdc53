/*
 * Resolves a client's requested file to a path under the user's root directory and decides whether
 * a user is accepted. Both methods look the user up through a new SampleUserManager on each call.
 */
package com.velronia.syncrify.api;

import com.velronia.archive.CommonUtils;
import com.velronia.logging.Logger2;
import com.velronia.syncrify.user.UserHolder;

import java.io.File;
import java.io.IOException;

public class SampleSyncManager {

	public File getAbsoluteFile(String userId, String requestedFile, String clientMachineName, String clientMacAddresses) {

		SampleUserManager um = new SampleUserManager();
		UserHolder uh = um.fetchUserHolder(userId, null);
		if (uh == null)
			return null;
		
		// The root is created on demand; if it still does not exist afterwards, the failure is
		// logged and null is returned.
		File rootDir = uh.getUserDir();
		if (rootDir.exists() == false)
			rootDir.mkdirs();

		if (rootDir.exists() == false) {
			Logger2.log(40000, this, "Unable to access " + rootDir.getAbsolutePath() + ". Path not found.");
			return null;
		}
		
		// The three names become nested segments under the root. For example, requestedFile
		// "docs", machine "pc1" and addresses "aa" give root/docs/pc1/aa.
		File file = new File (rootDir, CommonUtils.FILE_SEPARATOR+requestedFile+CommonUtils.FILE_SEPARATOR+clientMachineName+CommonUtils.FILE_SEPARATOR+clientMacAddresses);
		try {
			// Returns null when the canonical result lies outside the root, such as with a segment
			// containing "..", or when canonicalization throws.
			if (!file.getCanonicalPath().startsWith(rootDir.getCanonicalPath() + File.separator))
				return null;
		} catch (IOException e) {
			return null;
		}
		return file;
	}

	public boolean isAcceptable(String userId, String userPassword, String requestedFile, String clientMachineName, String clientMacAddresses, StringBuffer errorMessage) {

		SampleUserManager um = new SampleUserManager();
		UserHolder uh = um.fetchUserHolder(userId, userPassword);
		if (uh == null)
			return false;
		return true;
	}
}
