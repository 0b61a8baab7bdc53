package com.velronia.syncrify.handler;

import com.velronia.ajaxfe.audit.ActivityLogger;
import com.velronia.commons.util.FormatUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.handler.RequestHandler;
import com.velronia.sradef.util.LoginAttemptTracker;
import com.velronia.syncrify.cache.FileFilters;
import com.velronia.syncrify.cache.MountPointResolver;
import com.velronia.syncrify.cache.VersionFileNaming;
import com.velronia.syncrify.cache.VersionFile;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;
import java.util.List;

/**
 * Retrieves all versions of a particular file and serves the file based on a
 * version number
 */

public class RestoreVersions extends RequestHandler {

	/**
	 * The current file is listed first as version 0 with revision -1, followed by the stored
	 * versions, one per CRLF-terminated line. If there are no stored versions, the current file is
	 * not listed either.
	 */
	private void showVersions(final File reqFile) {
		FileFilters ff = new FileFilters();
		List list = ff.listVersions(reqFile);
		final StringBuffer buff = new StringBuffer();
		if ( null != list  && list.size() > 0 ) {
			final VersionFile currentVersion = new VersionFile();
			currentVersion.setVersionNumber(0);
			currentVersion.setModifiedTime(reqFile.lastModified());
			currentVersion.setSize(reqFile.length());
			currentVersion.setRevision(-1);
			buff.append(currentVersion.toString()).append("\r\n");
			
			for ( int i=0; i<list.size(); i++ ) {
				buff.append(  ((VersionFile)list.get(i)).toString() ).append("\r\n");
			}
		}
		// The buffer is empty only when listVersions gave null or an empty list.
		if ( buff.length() == 0) {
			buff.append("NO_VERSION_AVAILABLE");
		}
		
		displayText(buff.toString());
	}
	
	/**
	 * Given a versioned file, this method returns actual disk based file 
	 * @param rootFile the current file
	 * @param revNum the version number
	 * @return the file holding the requested version
	 */
	public static File getFileBasedOnVersion(final File rootFile, final int revNum) {
		// A version file sits in the same folder as the original, named with the prefix for revNum
		// followed by the original name.
		return new File(rootFile.getParentFile(), new StringBuilder(VersionFileNaming.getPrefix(revNum)).append(rootFile.getName()).toString());
	}

	@Override
	public boolean handle() {

		// Get the command that is to be executed
		final String st = request.getParameter("st");
		
		/* Before doing anything else, let's make sure attempt is not blocked */
		{
			// The block check runs before any parsing or authentication, so a blocked client gets
			// 404 whatever it sent.
			final String uid = request.getParameter("uid");
			final String pwd = request.getParameter("pwd");
	
			final LoginAttemptTracker tracker = LoginAttemptTracker.getInstance();
			if ( tracker.isBlocked(request, uid, pwd) ) {
				LoggingFW.log(30000, this, "User: " +  uid + " is blocked from restoring versions due to several incorrect login attempts.");
				send404();
				return true;
			}
		}
		
		// Get the user ID and password, we only allow access to this file if the request is valid
		final int ix;
		String fileName ;
		final File dlFile;
		
		{
			fileName = decodePostedString(request.getParameter("fn"));
			String uid = request.getParameter("uid");
			String pwd = request.getParameter("pwd");
			
			// Normalize path separators
			fileName = FormatUtil.replace(fileName, "\\", "/", true);
			
			// Request is <mount point>$<path inside the mount point>
			ix = fileName.indexOf('$');
			// The name must be <mount point>$<path>. For example, "docs$a/b.txt" gives mount
			// "docs" and path "a/b.txt". Only the first '$' splits, so any later '$' stays in the
			// path.
			if ( ix < 0 ) {
				ActivityLogger.getInstance().log(request, 14, "Requested invalid file name for download: " + fileName);
				send404();
				return true;
			}
			
			// This runs after backslashes become '/', so "a\..\b" is caught too. It also runs
			// before authentication.
			if ( hasParentReference(fileName) ) {
				ActivityLogger.getInstance().log(request, 14, "Requested invalid file name for download: " + fileName);
				send404();
				return true;
			}
			
			final String mntPoint = fileName.substring(0,ix);
			
			// Now authenticate the requester
			final UserManager userMgr = UserManagerFactory.getInstance().createUserManager(); 
			final DefaultUserHolder uHolder = userMgr.fetchUserHolder(uid, pwd); 

			if (  uHolder == null ) {
				ActivityLogger.getInstance().log(request, 14, "Download request received from an unauthroized user. User name " + uid + ", file name = " + fileName);
				send401();
				// Only failures are recorded here. These records are what later make isBlocked
				// reject the requester.
				LoginAttemptTracker.getInstance().recordAttempt(request, uid, pwd, false);
				return true;
			}

			// Let's see if the user has external mount API to override the default config
			final MountPointResolver mountResolver = MountPointResolver.getInstance();
			final File extMountPoint;
			// An external mount point from the resolver takes precedence. Otherwise the mount
			// point is a folder under the user's repository path.
			if ( (extMountPoint = mountResolver.resolve(uid, mntPoint))!=null ) { 
				dlFile = new File( extMountPoint, fileName.substring(ix+1));
			} else {
				dlFile = new File( uHolder.getFullRepositoryPath(), mntPoint + FormatUtil.FILE_SEPARATOR + fileName.substring(ix+1));
			}
		}

		// Let's act upon user's command
		// Get view versions
		if (st != null && st.equals("dn")) {			
			final int vn;
			try {
				// A missing or non-numeric vn, including a null from getParameter, ends in a 500.
				vn = Integer.parseInt(request.getParameter("vn"));
			} catch (Throwable t) {
				send500();
				return true;
			}
			File vf = getFileBasedOnVersion(dlFile, vn);
			
			final FileFilters ff = new FileFilters();
			// A null message from restoreVersion means success. Anything else is shown to the
			// client as is.
			final String msg = ff.restoreVersion(dlFile, vf, vn);
			
			if ( null == msg ) {
				displayText("Ok");
			} else {
				displayText(msg);
			}
		} 
		
		// Cleanup by deleting one of the version files
		else if (st != null && st.equals("cleanup")) {
			final int vn;
			try {
				vn = Integer.parseInt(request.getParameter("vn"));
			} catch (Throwable t) {
				send500();
				return true;
			}
			
			File vf = getFileBasedOnVersion(dlFile, vn);
			// A failed delete is only logged, and the client still receives "Ok".
			if ( ! vf.delete() ) {
				LoggingFW.log(40000, this, "Unable to delete file after rebuilding a previous version. File: " + vf.getAbsolutePath());
			}
			displayText("Ok");
		} else {
			// Any other or missing st lists the versions.
			showVersions(dlFile);
		}
		return true;
	}

	/**
	 * Tells whether a '/' separated path contains a parent folder reference
	 * @param path the path to inspect
	 * @return true if any segment of the path is ".."
	 */
	private static boolean hasParentReference(final String path) {
		// '$' is literal inside the character class, so the mount point is checked as a segment
		// too. Segments are trimmed, so " .. " also counts.
		for ( final String segment : path.split("[/$]") ) {
			if ( segment.trim().equals("..") ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Send unauthorized response
	 */
	@Override
	protected void send401() {
		worker.forwardTo("unauthorized", request, response);
	}

	/**
	 * Send file not found response
	 */
	@Override
	protected void send404() {
		worker.forwardTo("fileNotFound", request, response);
	}

}
