package com.velronia.syncrify.handler;

import com.velronia.ajaxfe.netutil.ActivityLogger;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.sradef.util.LoginAttemptTracker;
import com.velronia.syncrify.cache.ProfileReadOnlyFlag;
import com.velronia.syncrify.cache.RepositoryExceptions;
import com.velronia.syncrify.common.FileSuffixes;
import com.velronia.syncrify.dr.DrBackupManager;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;
import java.io.IOException;

public class DeleteProfile extends AbstractPageHandler {
	/**
	 * 
	 * @see com.velronia.sradef.servlet.base.AbstractPageHandler#handle()
	 */
	@Override
	public boolean handle() {
		String profileName = request.getParameter("pn");
		String userName = request.getParameter("uid");
		String userPassword = request.getParameter("pwd");
		
		// The block check runs before the credential lookup, so a blocked caller gets 401 without
		// its password being checked.
		if (LoginAttemptTracker.getInstance().isBlocked(request, userName, userPassword)) {
			LoggingFW.log(LoggingFW.WARN, this, "User: " + userName + " is blocked from deleting profile. Too many incorrect login attempts.");
			send401();
			return true;
		}

		
		DefaultUserHolder dm;
		if ((dm = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(userName, userPassword)) == null) {
			// Couldn't find the user
			ActivityLogger.getInstance().logAction(request, 14, "Request received to delete a profile from an unauthorized user "+userName+", profile name = " + profileName);
			send401();
			
			// Only failed lookups are recorded; the success path records nothing.
			LoginAttemptTracker.getInstance().recordAttempt(request, userName, userPassword, false); // Mark attempt as failed
			return true;
		}

		// check to see if profile is read-only
		ProfileReadOnlyFlag pr = new ProfileReadOnlyFlag(dm, profileName);
		if (pr.isReadOnlyFor(request)) {
			LoggingFW.log(LoggingFW.WARN, this, "A client running on " + request.getRemoteAddr() + " tried to delete a read-only profile. Permission denied.");
			send500();
			return true;
		}
		
		// Check to see if profile deletion is permitted
		if (AppConfig.getInstance().getBooleanValue("preventProfileDeletion")) {
			LoggingFW.log(LoggingFW.WARN, this, "A client running on " + request.getRemoteAddr() + " tried to delete a profile. Profile deletion is prohibited");
			send500();
			return true;
		}

		File directory = new File(dm.getFullRepositoryPath(), profileName);
		// The canonical comparison rejects names such as ".." or absolute paths that resolve
		// outside the repository, before anything is deleted.
		if (!isInsideFolder(dm.getFullRepositoryPath(), directory)) {
			LoggingFW.log(LoggingFW.WARN, this, "A client running on " + request.getRemoteAddr() + " tried to delete an invalid profile " + profileName + ". Permission denied.");
			send500();
			return true;
		}
		boolean xceptionDeleted = false;

		// Check for exceptions
		File oldExceptions;
		if ((oldExceptions = RepositoryExceptions.getInstance().getExceptionFolder(userName, profileName)) != null) {
			xceptionDeleted = true;;
			GenericUtils.deleteRecursively(oldExceptions);
			
			DrBackupManager.getInstance().backupFileAsync(oldExceptions);
		}
		
		// The request counts as done if either the profile folder or its exception folder was
		// removed; the error text is shown only when neither was.
		if (!GenericUtils.deleteRecursively(directory) && !xceptionDeleted) {
			// Nothing was deleted
			LoggingFW.log(LoggingFW.WARN, this, "Unable to remove profile " + profileName + " for user " + userName);
			displayText("ERROR - Unable to remove files from the server. Check server logs for details.");
		} else {
			// Also delete profile meta data file
			String parent = directory.getParent();
			// The sidecar files sit beside the profile folder and are named after it. Their delete
			// results are ignored, so a missing file does not fail the request.
			new File(parent, directory.getName()+".meta").delete();
			new File(parent, directory.getName()+FileSuffixes.SUFFIX).delete();
			
			// Replicate removal of the profile on the backup server
			DrBackupManager.getInstance().backupFileAsync(directory);
			DrBackupManager.getInstance().backupFileAsync(new File(parent, directory.getName()+".meta"));
			DrBackupManager.getInstance().backupFileAsync(new File(parent, directory.getName()+FileSuffixes.SUFFIX));
			
			displayText("Successfully remove the profile from the server");
		}
		
		return true;
	}

	/**
	 * Returns true if target lies below the base folder.
	 */
	private static boolean isInsideFolder(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			// The trailing separator stops a sibling from matching. For example, base /data/repo
			// gives prefix "/data/repo/", which rejects /data/repo2/x and also the base folder
			// itself.
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.startsWith(prefix);
		} catch (IOException e) {
			// A path that cannot be resolved is treated as outside the base.
			return false;
		}
	}
}
