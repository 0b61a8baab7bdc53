package com.velronia.syncrify.contract;

import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.path.PathTransformerRegistry;
import com.velronia.syncrify.cache.RepositoryExceptions;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;

/**
 * Resolves files inside profile repositories and checks access to them.
 */
public class ProfileSyncManager implements SyncManager {

	@Override
	public File getAbsoluteFile(String category, String profileName, String path, String fileName) {
		
		// Verify that the profile name is safe. We disallow stuff like ../../../someprofile
		// so that no one can reach other parts of the system or other users' profiles and repositories.
		String profileCopy = profileName;
		if (!GenericUtils.isSafeRelativePath(profileName)) {
			LoggingFW.log(LoggingFW.ERROR, this, "Tricky profile name: " + profileName + " specified. Will ignore client's request.");
			return null;
		}
		
		// Verify path
		String pathCopy = path;
		if (!GenericUtils.isSafeRelativePath(path)) {
			LoggingFW.log(LoggingFW.ERROR, this, "Tricky path [" + path + "] specified. Will ignore client's request.");
			return null;
		}
		
		// Verify file name
		if (!GenericUtils.isSafeRelativePath(fileName)) {
			LoggingFW.log(LoggingFW.ERROR, this, "Tricky file name [" + fileName + "] specified. Will ignore client's request.");
			return null;
		}
		
		UserManager um = UserManagerFactory.getInstance().createUserManager();
		// The user holder is looked up by category alone, with a null login. A missing holder
		// yields null, just like a rejected name.
		DefaultUserHolder uh = um.fetchUserHolder(category, null);
		if (uh == null) {
			return null;
		}
		
		// A profile may live outside the user's repository
		File file = RepositoryExceptions.getInstance().getExceptionFolder(category, profileName);
		File repositoryPath = file;
		if (file == null) {
			repositoryPath = uh.getFullRepositoryPath();
		}
	
		// Make sure file path is available...
    	if (!repositoryPath.exists()) {
    		// The result of mkdirs is ignored; the exists() check that follows decides whether to
    		// go on.
    		repositoryPath.mkdirs();
    	}
    	
    	// Now do it again... and verify...
    	if (!repositoryPath.exists()) {
    		LoggingFW.log(LoggingFW.ERROR, this, "Unable to access " + repositoryPath.getAbsolutePath() + ". Path not found.");
    		return null;
    	}

    	// Now let's add the path pieces into it...
		if (file != null) {
			file = new File(file, path + GenericUtils.FILE_SEPARATOR + fileName);
		} else {
			// The resulting layout is repository/profile/path/fileName.
			file = new File(repositoryPath, GenericUtils.FILE_SEPARATOR + profileName + GenericUtils.FILE_SEPARATOR + path + GenericUtils.FILE_SEPARATOR + fileName);
		}
		
		// Every resolved file passes through the transformer registry, so the returned path can
		// differ from the one built here.
		return PathTransformerRegistry.getInstance().transform(file);
	}
	
	@Override
	public boolean isAcceptable(String category, String login, String profileName, String password, String path, StringBuffer reason) {
	
		// Only null is rejected here; the content of the name and path is not checked. The reason
		// buffer is appended to and never cleared.
		if (profileName == null || path == null) {
			reason.append("Profile name and/or path cannot be null");
			return false;
		}
		
		
		UserManager um = UserManagerFactory.getInstance().createUserManager();
		DefaultUserHolder uh = um.fetchUserHolder(category, login);

		// Acceptance depends only on a user holder existing for this category and login.
		if (uh != null) {
			return true;
		} 
		
		reason.append("Authentication failed. You are not authorized to access this resource.");
		return false;
	}
}
