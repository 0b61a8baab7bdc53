/*
 * Deletes one file or folder from a user's backup profile when the client asks for it. The steps
 * run in order: check whether the user is blocked, authenticate, resolve the path through
 * SyncManager, confirm the file exists, check the profile's read-only flag, and delete. Each step
 * replies with a three-digit code and stops on failure. 001 means blocked or bad credentials, 002
 * means the path cannot be resolved or does not exist, and 003 means deletion failed.
 */
package com.velronia.syncrify.handler;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.LoginAttemptTracker;
import com.velronia.syncrify.cache.ProfileReadOnlyFlag;
import com.velronia.syncrify.contract.SyncManager;
import com.velronia.syncrify.dr.DrBackupManager;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;

public class RemoveTopLevelFolder extends SyncrifyHandler {

	@Override
	protected void dealWithIt() {

		String u 			= request.getParameter("uid");
		String pass 		= request.getParameter("pwd");
		String profileName 	= request.getParameter("profileName");

		String parentFolder = request.getParameter("folderName");
		String file			= request.getParameter("fileName");

		// A blocked user gets 001, the same as bad credentials, so a client cannot tell the two
		// apart.
		if (LoginAttemptTracker.getInstance().isBlocked(request, u, pass)) {
			LoggingFW.log(30000, this, "User: " + u + " is blocked from removing top level folder due to several incorrect login attempts.");
			displayText("001");
			return;
		}

		UserManager usm = UserManagerFactory.getInstance().createUserManager();
		DefaultUserHolder h = usm.fetchUserHolder(u, pass);
		if (h == null) {
			displayText("001");
			// Only failed logins are recorded. A successful login here leaves the tracker
			// unchanged.
			LoginAttemptTracker.getInstance().recordAttempt(request, u, pass, false);
			return;
		}
		
		SyncManager sm = RegexUtil.getSyncManager();
		File delMe = sm.getAbsoluteFile(u, profileName, parentFolder, file); 

		if ( delMe == null ) {
			displayText("002");
			return;
		}
		// Existence is checked before the read-only flag, so a missing file in a read-only profile
		// still gets 002.
		if ( delMe.exists() == false ) {
			displayText("002");
			return;
		}

		ProfileReadOnlyFlag profileReadOnly = new ProfileReadOnlyFlag (h, profileName);
		if ( profileReadOnly.isReadOnlyFor(request)) {
			LoggingFW.log(30000, this, "A client running on " + request.getRemoteAddr() 
					+ " tried to delete a folder in a read-only profile. Permission denied." );
			displayText("000");
			return;
		}

		LoggingFW.log(20000, this, "Deleting " + delMe + " upon user's request. User's IP: " + request.getRemoteAddr());

		boolean bDeleted;
		// Directories are removed with all their contents. A plain file uses File.delete, which
		// returns false rather than throwing on failure.
		if ( delMe.isDirectory()) 
			bDeleted = GenericUtils.deleteRecursively(delMe);
		else
			bDeleted = delMe.delete();
		
		if ( bDeleted ) {
			displayText("000");
			
			// Reached only after a successful delete, and the reply has already been written by
			// this point.
			DrBackupManager.getInstance().backupFileAsync(delMe);
			
		} else {
			LoggingFW.log(40000, this,  "Unable to delete " + delMe.getAbsolutePath());
			displayText("003");	// Failed to delete top level folder 
		}
	}

}
