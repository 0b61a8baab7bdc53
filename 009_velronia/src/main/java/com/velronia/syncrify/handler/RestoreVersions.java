package com.velronia.syncrify.handler;

import com.velronia.ajaxfe.netutil.ActivityLogger;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.sradef.util.LoginAttemptTracker;
import com.velronia.syncrify.cache.RepositoryExceptions;
import com.velronia.syncrify.cache.VersionFile;
import com.velronia.syncrify.cache.VersionManager2;
import com.velronia.syncrify.cache.VersionNames;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * This class handles the ability to list all the available versions for a given file. Once
 * the client has received the available versions, it might show in a drop-down-box to the user
 * and allow the user to choose any one of it to be restored to.
 */
public class RestoreVersions extends AbstractPageHandler {

	
	/**
	 * @param fileName the file whose versions are listed
	 */
	private void showVersions(File fileName) {
		
		VersionManager2 manager = new VersionManager2();
		List versions = manager.listVersions(fileName);
		
		StringBuffer output = new StringBuffer();
		// The current file is listed first, with version number -1 and block size 0, then the
		// stored versions, one CRLF-ended line each.
		if( versions != null && versions.size() > 0) {

			/* Output a record for the current file first */
			VersionFile currentVersion = new VersionFile();
			currentVersion.resetBlockSize(0);
			currentVersion.setModifiedTime(fileName.lastModified());
			currentVersion.setOriginalSize(fileName.length());
			currentVersion.resetVersionNumber(-1);
			output.append(currentVersion.toString()).append("\r\n");
			
			
			/* Output the rest */
			for(int index = 0; index < versions.size(); index++) {
				VersionFile fileVersion = (VersionFile)versions.get(index);
				output.append(fileVersion.toString()).append("\r\n");
			}
		}
		
		// With no stored versions the client gets NO_VERSION_AVAILABLE, without even the current
		// file.
		if(output.length() == 0) {
			output.append("NO_VERSION_AVAILABLE");
		}
		
		this.displayText(output.toString());
	}

	
	
	/**
	 * Builds the file for the given version, in the folder of the original file, named by the version
	 * name followed by the original file name.
	 */
	private static File buildVersionFile(File originalFile, int versionNum) {
		
		// The file sits next to the original, so rebuild and cleanup with the same number name the
		// same file.
		File tempfile = new File(originalFile.getParentFile(), VersionNames.versionNameFor(versionNum) + originalFile.getName());
		return tempfile;
	}
	
	
	/**
	 * Returns true if the given file resolves to a location within the base folder.
	 */
	private static boolean isWithinFolder(File baseFolder, File file) {
		// Canonical paths resolve ".." and links, so a path climbing out of the base is rejected.
		// The trailing separator keeps "/data/user1" from matching "/data/user10". Any I/O error
		// counts as outside.
		try {
			String basePath = baseFolder.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.equals(basePath) || filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	
	@Override
	public boolean handle() {
		String gowhere = request.getParameter("st");
		
		String userId = request.getParameter("uid");
		String password = request.getParameter("pwd");
		
		
		File fileToBeListed = null;
		
		

		// Checked before the credentials are verified, so a blocked login gets 404 even with the
		// right password.
		if (LoginAttemptTracker.getInstance().isBlocked(request, userId, password)) {
			LoggingFW.log(30000, this, "User: " + userId + " is blocked from restoring versions due to several incorrect login attempts.");
			this.send404();
			return true;
		}
		
		
		// The file name has the form "profile$path"
		String decodedFileName = this.decodePostedString(request.getParameter("fn")); // the requested file
		// Backslashes become forward slashes so Windows-style paths from clients resolve the same
		// way.
		decodedFileName = GenericUtils.replaceAll3(decodedFileName, "\\", "/", true);

		// Only the first $ splits: the profile comes before it and the relative path after. Any
		// later $ stays part of the path.
		int separatorIndex = decodedFileName.indexOf('$');
		if (separatorIndex < 0) {
			// if $ is not found, then send error
			ActivityLogger.getInstance().log(request, 14, "Requested invalid file name for download: " + decodedFileName);
			this.send404();
			return true;
		}

		String profileName = decodedFileName.substring(0, separatorIndex);
		
		
		// resolve the repository path
		UserManager usersManager = UserManagerFactory.getInstance().createUserManager();
		DefaultUserHolder userHolder = null;
		userHolder = usersManager.fetchUserHolder(userId, password); // null if the user cannot be authenticated

		
		if (userHolder == null) {
			ActivityLogger.getInstance().log(request, 14, "Download request received from an unauthroized user. User name " + userId + ", file name = " + decodedFileName);
			this.send401(); // Authorization error
			// Only failed logins are recorded here, after the 401 has been sent.
			LoginAttemptTracker.getInstance().recordAttempt(request, userId, password, false); // record the failed attempts
			return true;
		} 
		
		// let's see if we have an exception record for this user, if so, the file is looked up
		// in the exception folder instead of the user's repository
		File exceptionFolder = RepositoryExceptions.getInstance().getExceptionFolder(userId, profileName);
		File baseFolder;
		if(exceptionFolder != null) {
			baseFolder = exceptionFolder;
			fileToBeListed = new File(exceptionFolder, decodedFileName.substring(separatorIndex + 1));
		} else {
			baseFolder = new File(String.valueOf(userHolder.getFullRepositoryPath()));
			fileToBeListed = new File(userHolder.getFullRepositoryPath(), profileName + GenericUtils.FILE_SEPARATOR + decodedFileName.substring(separatorIndex + 1));
		}
		
		// Must stay ahead of listing, rebuilding and deleting, since all three act on this path.
		if (!isWithinFolder(baseFolder, fileToBeListed)) {
			ActivityLogger.getInstance().log(request, 14, "Requested invalid file name for download: " + decodedFileName);
			this.send404();
			return true;
		}
			
		
		
		if (fileToBeListed == null) {
			return true; 
		}

		if(gowhere != null && gowhere.equals("dn")) { // restore a previous and download
			
			
			int versionNum;
			try {
				// A missing or non-numeric vn answers with 500.
				versionNum = Integer.parseInt(request.getParameter("vn"));
			} catch(Throwable e) {
				this.send500(); // send a server side error
				return true;
			}
			
			
			File tempFile = buildVersionFile(fileToBeListed, versionNum);
			
			// now let's restore the whole thing into tempFile
			VersionManager2 manager = new VersionManager2();
			// A null status means the rebuild succeeded; any other value is sent back to the
			// client as text.
			String status = manager.rebuildVersions(fileToBeListed, tempFile, versionNum);

			if(status == null) {
				this.displayText("Ok");
			} else {
				this.displayText(status);
			}
			
			
		} else if(gowhere != null && gowhere.equals("cleanup")) { // a delete command
			int versionNum;
			try {
				versionNum = Integer.parseInt(request.getParameter("vn"));
			} catch(Throwable e) {
				this.send500(); // send a server side error
				return true;
			}
			
			
			File tempFile = buildVersionFile(fileToBeListed, versionNum);
			// A failed delete is only logged; the client still gets "Ok".
			if(!tempFile.delete()) {
				LoggingFW.log(40000, this, "Unable to delete file after rebuilding a previous version. File: " + tempFile.getAbsolutePath());
			}
			
			
			this.displayText("Ok");
			
		} else {
		
			// We are asking whether they have any previous versions, we are going to list
			this.showVersions(fileToBeListed);
			
		}
		return true;
		
	}
	

	// Sends the unauthorized page.
	@Override
	protected void send401() {
		// Uses the worker's named error page instead of a bare status.
		worker.sendErrorPage("unauthorized", this.request, this.response);
	}

	// Sends the file not found page.
	@Override
	protected void send404() {
		worker.sendErrorPage("fileNotFound", this.request, this.response);
	}

	
}
