/*
 * Lets an authenticated client list a file's stored versions, rebuild one version next to the
 * file, and then delete that rebuilt copy. The fn parameter holds "profile$relative/path". It is
 * resolved against the profile's exception folder or the user's repository, and must stay inside
 * that base folder. Blocked logins and bad names get 404 and bad credentials get 401, both
 * forwarded through worker. The st parameter then picks dn to rebuild, cleanup to delete, or, by
 * default, the version list. Clients are expected to call dn and then cleanup with the same vn.
 */
package com.velronia.syncrify.handler;

import com.velronia.ajaxfe.audit.Auditor;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.sradef.util.LoginAttemptTracker;
import com.velronia.syncrify.cache.RepositoryExceptions;
import com.velronia.syncrify.cache.VersionManager2;
import com.velronia.syncrify.cache.VersionFile;
import com.velronia.syncrify.core.VersionPrefix;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Lists, rebuilds and cleans up previous versions of a file in a user's repository.
 */

public class RestoreVersions extends AbstractPageHandler {

  /**
   * The reply is one line per entry. First comes the current file, with version -1 and block size
   * 0, followed by each stored version. A null or empty list gives NO_VERSION_AVAILABLE.
   */
  private void sendVersionList(File file) {
    VersionManager2 rnr = new VersionManager2();
    List list = rnr.listVersions( file );

    StringBuffer buff = new StringBuffer();
    if ( list != null && list.size() > 0 ) {
      VersionFile master = new VersionFile();
      master.resetBlockSize( 0 ); // No previous revision
      master.setModifiedTime( file.lastModified());
      master.setOriginalSize( file.length());
      master.resetVersionNumber( -1 ); // the current file itself
      buff.append( master.toString() ).append( "\r\n" );

      for ( int i = 0; i < list.size(); i++ ) {
        buff.append( ((VersionFile) list.get( i )).toString()).append( "\r\n" );
      }
    }

    if ( buff.length() == 0 )
      buff.append( "NO_VERSION_AVAILABLE" );

    displayText( buff.toString() );
  }

  private static File getVersionFile( File file, int requestedVersion ) {
    // A version file sits in the same folder as the file, and its name is the version tag followed
    // by the file's name. dn and cleanup both use this, so they point at the same file for the
    // same vn.
    return new File( file.getParentFile(), VersionPrefix.formatVersionTag(requestedVersion) + file.getName() );
  }

  /**
   * Canonical paths resolve ".." and links before the prefix test. The separator is added so that
   * base "/data/u1" doesn't accept "/data/u10/x". Any IOException counts as outside.
   */
  private static boolean isInsideFolder( File baseFolder, File file ) {
    try {
      String basePath = baseFolder.getCanonicalPath();
      if ( !basePath.endsWith( File.separator ) )
        basePath = basePath + File.separator;
      return file.getCanonicalPath().startsWith( basePath );
    } catch ( IOException e ) {
      return false;
    }
  }

  @Override
  public boolean handle() {

    String st = request.getParameter( "st" );
    String encFileToBackup = request.getParameter( "fn" );
    String login = request.getParameter("uid");
    String password = request.getParameter("pwd");
    File repositoryFile = null;

    // Blocked logins get a 404 rather than 401.
    if ( LoginAttemptTracker.getInstance().isBlocked( request, login, password )) {
      // A hack is in progress.
      LoggingFW.log( LoggingFW.WARN, this,  "User: " + login + " is blocked from restoring versions due to several incorrect login attempts.");
      send404();
      return true;
    }

    String dcdFileToBackup = decodePostedString( encFileToBackup );
    // Backslashes become forward slashes, so Windows-style client paths resolve the same way.
    dcdFileToBackup = GenericUtils.replace( dcdFileToBackup , "\\", "/", true);

    // The first "$" splits the profile from the relative path. For example "Docs$a/b.txt" gives
    // profile "Docs" and path "a/b.txt". A name without "$" is refused.
    int i = dcdFileToBackup.indexOf( '$' );
     if ( i < 0 ) {
     Auditor.getInstance().logAction( request, Auditor.EVENT_USER_ERROR, "Requested invalid file name for download: " + dcdFileToBackup );
      send404();
      return true;
    }

    String profileName = dcdFileToBackup.substring( 0 , i );

    // Passing the password makes this lookup the authentication step; null means wrong
    // credentials, and the failed attempt is recorded.
    DefaultUserHolder user = UserManagerFactory.getInstance().createUserManager().fetchUserHolder( login, password );

    if ( user == null ) {
      Auditor.getInstance().logAction( request, Auditor.EVENT_USER_ERROR, "Download request received from an unauthroized user. User name " + login + ", file name = " + dcdFileToBackup );
      send401();
      LoginAttemptTracker.getInstance().recordAttempt( request, login, password, false );
      return true;
    } else {
      // A profile with an exception folder maps the path straight under that folder. Otherwise the
      // path goes under the profile's folder in the user's repository.
      File baseFolder = RepositoryExceptions.getInstance().getExceptionFolder( login, profileName );
      if ( baseFolder == null ) {
        baseFolder = user.getFullRepositoryPath();
        repositoryFile = new File( baseFolder, profileName + GenericUtils.PATH_SEPARATOR + dcdFileToBackup.substring( i + 1 ));
      } else {
        repositoryFile = new File( baseFolder, dcdFileToBackup.substring( i + 1 ));
      }
      if ( !isInsideFolder( baseFolder, repositoryFile ) ) {
        Auditor.getInstance().logAction( request, Auditor.EVENT_USER_ERROR, "Requested invalid file name for download: " + dcdFileToBackup );
        send404();
        return true;
      }
    }

    if ( repositoryFile == null ) {
      return true;
    }

    if ( st != null && st.equals( "dn" ) ) {

      int requestedVersionNo = -1;

      // Requested version no or more in other words the version no. that client wants and needs to rebuilt
      try {
        // A missing or non-numeric vn gives 500 before anything is rebuilt.
        requestedVersionNo = Integer.parseInt( request.getParameter( "vn" ));
      } catch ( Throwable e ) {
        send500();
        return true;
      }

      File versionFile = getVersionFile( repositoryFile, requestedVersionNo );

      VersionManager2 rnr = new VersionManager2();
      // A null result means success, and any other string is the error text sent to the client.
      String msg = rnr.rebuildVersions( repositoryFile, versionFile, requestedVersionNo );
      if ( msg == null ) {
        displayText( "Ok" );		// All okay response.
      } else {
        displayText( msg );			// Notify client of the failure
      }

    } else if ( st != null && st.equals( "cleanup" ) ) {
      // We have sent the user the file, now it can be deleted?
      int versionNo = 0;
      try {
        versionNo = Integer.parseInt( request.getParameter( "vn" ));
      } catch ( Throwable e ) {
        send500();
        return true;
      }

      File versionFile = getVersionFile( repositoryFile, versionNo );
      // A failed delete is only logged; the client still gets Ok.
      if ( versionFile.delete() == false )
        LoggingFW.log( LoggingFW.ERROR, this, "Unable to delete file after rebuilding a previous version. File: " + versionFile.getAbsolutePath()); 
      displayText( "Ok" );
    } else {
      sendVersionList( repositoryFile );
    }

    return true;
  }

  
  @Override
protected void send401() {
  // The 401 response is produced by forwarding to the "unauthorized" operation.
  worker.forwardTo( "unauthorized", request, response );
}

  @Override
protected void send404() {
  worker.forwardTo( "fileNotFound", request, response );
}
}
