/*
 * Deletes a file or folder from a user's synchronized repository and answers with a short status
 * code. A login blocked by LoginAttemptTracker is refused first, then uid and pwd are checked, and
 * each failed check is recorded so that repeated failures lead to blocking. The sync manager
 * builds the target from the uid, the profile and two folder levels. A missing target gives 002, a
 * successful delete 000 and a failed delete 003.
 */
package com.velronia.syncrify.handler;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.LoginAttemptTracker;
import com.velronia.syncrify.contract.SyncManager;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;

public class RemoveTopLevelFolder extends SyncrifyHandler {

  @Override
  protected void dealWithIt() {
    String uid = request.getParameter("uid");
    String pwd = request.getParameter("pwd");
    String profileName = request.getParameter("profileName");
    String firstLevelFolder = request.getParameter("folderName");	// top folder
    String secondLevelFolder = request.getParameter("fileName");	// second level folder
    
    // The block check runs before any credential check, so a blocked login gets 001 without its
    // password being checked again.
    if ( LoginAttemptTracker.getInstance().isBlocked( request, uid, pwd ) ) {
      LoggingFW.log( LoggingFW.WARN, this, "User: " + uid + " is blocked from removing top level folder due to several incorrect login attempts." );
      displayText( "001" );	// unauthorized
      return;
    }

    UserManager um = UserManagerFactory.getInstance().createUserManager(); 
    if ( !um.isUserValid( uid, pwd, null ) ) {
      displayText( "001" );	// unauthorized
      // Only failed validations are recorded here; a successful login is never passed to the
      // tracker in this handler.
      LoginAttemptTracker.getInstance().recordAttempt( request, uid, pwd, false );
      return;
    }

    SyncManager sm = RegexUtil.createSyncManager();
    // Both folder parameters go to the sync manager unchanged, so the resolved target can be a
    // top-level folder or a second-level entry.
    File folderToDelete = sm.getAbsoluteFile( uid, profileName, firstLevelFolder, secondLevelFolder );
    if ( !folderToDelete.exists() ) {
      displayText( "002" );	// resource not found
      return;
    }

    LoggingFW.log( LoggingFW.INFO, this, "Deleting " + folderToDelete + " upon user's request. User's IP: " + request.getRemoteAddr() );
    boolean bDeleted = false;
    // Directories go to the recursive helper because File.delete removes only empty directories,
    // while plain files are deleted directly.
    if ( folderToDelete.isDirectory() ) {
      bDeleted = GenericUtils.deleteFolder( folderToDelete );
    } else {
      bDeleted = folderToDelete.delete();
    }
    if ( bDeleted ) {
      displayText( "000" );	// all okay
    } else {
      LoggingFW.log( LoggingFW.ERROR, this, "Unable to delete " + folderToDelete.getAbsolutePath() );
      displayText( "003" );
    }
  }
}
