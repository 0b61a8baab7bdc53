package com.velronia.syncrify.contract;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.GenericUtils;
import com.velronia.syncrify.cache.RepositoryExceptions;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;
import java.io.IOException;

/**
 * This class implements all of the methods of the {@link SyncManager} interface.
 *
 */

public class DefaultSyncManager implements SyncManager {


	/**
	 * Rejects when relPath or resource is null, or when no user holder exists for profile and
	 * profileId. The reason is appended, so earlier text in failureReason is kept.
	 */
	@Override
	public boolean isAcceptable(String profile, String profileId, String relPath, String fileName, String resource, StringBuffer failureReason) {

		if (relPath == null || resource == null) {
			failureReason.append("Profile name and/or path cannot be null");
			return false;
		}

		DefaultUserHolder user = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(profile, profileId);
		if (user == null) {
			failureReason.append("Authentication failed. You are not authorized to access this resource.");
			return false;
		}

		return true;
	}

	/**
	 * Return the target file. It is placed under the resolved repository path when there is one,
	 * otherwise under the user's repository path.
	 * @return The target file, or null if the user is unknown, the repository path cannot be accessed
	 *         or the file would lie outside of it
	 * @see com.velronia.syncrify.contract.SyncManager#getAbsoluteFile(java.lang.String,
	 *      java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public File getAbsoluteFile(String profile, String profileId, String relPath, String fileName) {


		UserManager um = UserManagerFactory.getInstance().createUserManager();
		DefaultUserHolder user = um.fetchUserHolder(profile, null);
		if (user == null) {
			return null;
		}

		// An exception folder for the profile, when present, takes precedence over the user's
		// repository path.
		File resolvedPath = RepositoryExceptions.getInstance().getExceptionFolder(profile, profileId);
		File repositoryPath = resolvedPath;
		if (repositoryPath == null) {
			repositoryPath =  user.getFullRepositoryPath();
		}

		if (!repositoryPath.exists()) {
			repositoryPath.mkdirs();
		}

		// mkdirs can fail without throwing, so existence is checked again before the path is used.
		if (!repositoryPath.exists()) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to access " + repositoryPath.getAbsolutePath() + ". Path not found.");
			return null;
		}

		File target;
		if (resolvedPath != null) {
			// Under an exception folder no profileId segment is added, unlike the repository
			// branch below.
			target = new File(resolvedPath, relPath + GenericUtils.SEPARATOR + fileName);
		} else {

			// The user's repository holds a folder per profile
			target = new File(repositoryPath, GenericUtils.SEPARATOR + profileId + GenericUtils.SEPARATOR + relPath + GenericUtils.SEPARATOR + fileName);
		}

		// relPath and fileName arrive from the client and may contain "..". The result must stay
		// under repositoryPath, which is the exception folder when one was found.
		if (!isWithin(repositoryPath, target)) {
			LoggingFW.log(LoggingFW.ERROR, this, "Rejected path outside of " + repositoryPath.getAbsolutePath() + ": " + target.getPath());
			return null;
		}
		return target;
	}

	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved first. For base
	 * /data/repo, the target /data/repo/../other/x becomes /data/other/x and is rejected. Any
	 * IOException counts as outside.
	 */
	private static boolean isWithin(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			if (targetPath.equals(basePath)) {
				return true;
			}
			// The trailing separator keeps a sibling such as /data/repo2 from matching the prefix
			// /data/repo.
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return targetPath.startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

}
