/*
 * Maps a client's account, profile, type and relative path to a file on disk, and checks whether a
 * sync request may go ahead. getAbsoluteFile uses the account's shared folder for the profile when
 * one exists, and otherwise the user's repository. It builds the path from there and rejects any
 * result that escapes the type folder. isAcceptable only checks for null arguments and looks up
 * the user holder.
 */
package com.velronia.syncrify.contract;

import com.velronia.commons.util.FormatUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.cache.RepositoryExceptions;
import com.velronia.syncrify.path.PathTransformerRegistry;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

/**
 * Resolves files in a user's repository or shared folders for sync requests.
 */
public class SyncFileResolver  implements SyncManager {

	@Override
	public File getAbsoluteFile(String account, String profile, String type, String relativePath) {

		// Profile and type are screened first because each becomes a folder name; relativePath is
		// left to the containment check at the end.
		if (!FormatUtil.isSafePathComponent(profile)) {
			LoggingFW.log(LoggingFW.ERROR, this, "Tricky profile name: " + profile + " specified. Will ignore client's request."); 
			return null;
		}
		
		if (!FormatUtil.isSafePathComponent(type)) {
			LoggingFW.log(LoggingFW.ERROR, this, "Tricky path [" + type + "] specified. Will ignore client's request."); 
			return null;
		}	
		UserManager userManager = UserManagerFactory.getInstance().createUserManager();
		DefaultUserHolder userHolder = userManager.fetchUserHolder(account, null);
		if (userHolder == null)
			return null;
		
		// When a shared folder exists, the profile name is not part of the path, because the
		// shared folder itself stands for that profile.
		File shareDir = RepositoryExceptions.getInstance().getExceptionFolder(account, profile);
		File repositoryPath = (shareDir == null) ? userHolder.getFullRepositoryPath() : shareDir;
		if (repositoryPath.exists() == false) {
			repositoryPath.mkdirs();
		}
		
		// mkdirs can fail without throwing, so existence is tested again before the folder is
		// used.
		if (repositoryPath.exists() == false) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to access " + repositoryPath.getAbsolutePath() + ". Path not found."); 
			return null;
		}

		File baseDir;
		File file;
		if (shareDir != null) {
			// Resolve the file inside the shared folder
			baseDir = new File(shareDir, type);
			file = new File(shareDir, type + FormatUtil.FILE_SEPARATOR + relativePath);
		} else {
			// No shared folder, resolve the file inside the user's repository
			baseDir = new File(repositoryPath, FormatUtil.FILE_SEPARATOR + profile + FormatUtil.FILE_SEPARATOR + type);
			file = new File(repositoryPath, FormatUtil.FILE_SEPARATOR + profile + FormatUtil.FILE_SEPARATOR + type + FormatUtil.FILE_SEPARATOR + relativePath);
		}
		// The transformed file is both checked and returned, so the check sees the same path the
		// caller will open.
		File absoluteFile = PathTransformerRegistry.getInstance().transform(file);
		if (!isInsideFolder(baseDir, absoluteFile)) {
			LoggingFW.log(LoggingFW.ERROR, this, "Tricky path [" + relativePath + "] specified. Will ignore client's request."); 
			return null;
		}
		return absoluteFile;
	}

	/**
	 * Both paths are made absolute and normalized so that ".." segments are resolved before
	 * comparing. For example, base /repo/p/docs and file /repo/p/docs/../../x become /repo/p/docs
	 * and /repo/x, so the check fails. Path.startsWith compares whole name elements, so
	 * /repo/p/docs2 is not inside /repo/p/docs. A string the file system rejects as a path counts
	 * as outside.
	 */
	private boolean isInsideFolder(File baseDir, File file) {
		try {
			Path basePath = PathTransformerRegistry.getInstance().transform(baseDir).toPath().toAbsolutePath().normalize();
			Path filePath = file.toPath().toAbsolutePath().normalize();
			return filePath.startsWith(basePath);
		} catch (InvalidPathException e) {
			return false;
		}
	}

	@Override
	public boolean isAcceptable(String account, String profile,String type, String relativePath, String message, StringBuffer errMsg) {

		boolean flag = true;
		// A null type or message fails before any user lookup. Otherwise the result depends only
		// on whether a user holder exists for the account and profile. errMsg is only appended to,
		// never cleared.
		if (type == null || message == null) {
			flag = false;
			errMsg.append ("Profile name and/or path cannot be null");

		} else {
			DefaultUserHolder userHolder = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(account, profile);  
			if (userHolder != null) {
				flag = true;
			} else {
				flag = false;
				errMsg.append("Authentication failed. You are not authorized to access this resource.");
			}
		}
		return flag;
	}

}
