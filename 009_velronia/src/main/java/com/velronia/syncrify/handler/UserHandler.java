package com.velronia.syncrify.handler;

import com.velronia.commons.net.mail.EmailValidator;
import com.velronia.commons.util.FileNameFilter;
import com.velronia.commons.util.GenericUtils;
import app.util.OsUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.bean.UserProfileBean;
import com.velronia.syncrify.cache.DeleteManager;
import com.velronia.syncrify.cache.DiskUsageCalculator;
import com.velronia.syncrify.cache.JobTerminationManager;
import com.velronia.syncrify.cache.LicenseChecker;
import com.velronia.syncrify.cache.ProfileReadOnlyFlag;
import com.velronia.syncrify.cache.DiskUsageStats;
import com.velronia.syncrify.cache.RepositoryExceptions;
import com.velronia.syncrify.common.FileSuffixes;
import com.velronia.syncrify.dr.DrBackupManager;
import com.velronia.syncrify.path.PathTransformerRegistry;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This handler is responsible for user related administrative operations such
 * as adding a new user, removing a user, showing the list of currently
 * available users etc.
 */
public class UserHandler extends SyncrifyHandler {

	/**
	 * The operation comes from the "st" parameter. A missing or unrecognised value falls through
	 * to the user list.
	 */
	@Override
	protected void dealWithIt() {

		final String operation = request.getParameter("st");
		if (operation != null && operation.equals("addUser")) {

			// A server with DR type 1 refuses user changes. The same check guards removeUser and
			// saveUser.
			if( DrBackupManager.getDrType() == 1) {
				request.setAttribute("errorMessage", "This server is designated as a backup server for disaster recovery. You cannot make changes to users from this server. Connect to the primary server instead.");
				showUserConfig();
				return;
			}

			// Once the user limit is reached, the request goes to the buy page and the form is
			// never validated.
			if (!canAddUser()) {
				
				worker.forwardTo("buy", request, response);
				return;
			}

			final String fullName = request.getParameter("fullName");
			String login = request.getParameter("login");
			final String password = request.getParameter("password");
			String repPath = request.getParameter("selectedPath");
			String da = request.getParameter("diskQuota");
			if( login != null) {
				login = login.trim();
			}

			StringBuffer errors = new StringBuffer();
			if (fullName == null || fullName.trim().length() == 0) {
				errors.append("<li>Full name is missing</li>");
			}
			if (login == null || login.trim().length() == 0) {
				errors.append("<li>Email address is missing</li>");
			}
			if (password == null || password.trim().length() == 0) {
				errors.append("<li>Password is missing</li>");
			}
			if (repPath == null || repPath.trim().length() == 0) {
				errors.append("<li>Repository path is missing</li>");
			}
			// Only an absent quota becomes "-1". An empty string is stored as given.
			if( da == null) {
				da = "-1";		// by default assign a quota of -1
			}


			// Make sure that the directory exists
			StringBuffer sbDirErr = new StringBuffer();
			if( repPath != null && repPath.length() > 0) {
				// This can create the folder on Windows. On rejection it returns null and leaves
				// the reason in sbDirErr.
				repPath = toAbsolutePath(repPath, sbDirErr);
				if( repPath == null) {
					errors.append("<li>" + sbDirErr + "</li>");
				}
			}

			// make sure that another user with same email address already exist
			UserManager um = UserManagerFactory.getInstance().createUserManager();
			DefaultUserHolder uHolder = um.fetchUserHolder( login, null);
			if( uHolder != null) {
				errors.append("<li>Another user with same email address already exist.</li>");
			}
			
			// All validation failures are collected first, then shown together as one list.
			if( errors.length() > 0) {
				
				request.setAttribute("errorMessage", "<h4>ERROR</h4><ul>"+errors.toString()+"</ul>Please try again.");
				showUserConfig();
				
			} else {
				
				int maxVersionsToKeep;
				
				// Versions are parsed only after the other checks pass. A negative count is
				// clamped, so -3 becomes 0. A missing or non-numeric value stops the add.
				try {
					maxVersionsToKeep = Integer.parseInt(request.getParameter("numVersionsToKeep"));
					if( maxVersionsToKeep < 0) {
						maxVersionsToKeep = 0;
					}
				} catch( Throwable t) {
					request.setAttribute("errorMessage", "<ul>Maximum version must be a valid integer greater than or equal to 0</ul>");
					showUserConfig();
					return;
				}
				
				
				final DefaultUserHolder uh = new DefaultUserHolder();
				uh.setFullName(fullName);
				uh.setLogin(login);
				uh.setPassword(password);
				uh.setRepositoryPath(repPath);
				uh.setNumVersionsToKeep(maxVersionsToKeep);
				uh.setDiskQuota(da);
				uh.setRequiredBandwidthInKBPS(0); // default to none
				uh.setActive(true); // make all new user active
				uh.setSelFilter("");
				um.addUser(uh);
				// The new user is persisted only by save(); addUser alone is not followed by any
				// other write here.
				um.save();

				showUserConfig();
			}
		} else if( operation != null && operation.equals("removeUser")) {

			if( DrBackupManager.getDrType() == 1) {
				request.setAttribute("errorMessage", "This server is designated as a backup server for disaster recovery. You cannot make changes to users from this server. Connect to the primary server instead.");
				showUserConfig();
				return;
			}
					
			final String email = request.getParameter("email");
			final UserManager um = UserManagerFactory.getInstance().createUserManager();
			um.removeUser(email); // remove from list of users
			um.save();

			showUserConfig();

		} else  if( operation != null && operation.equals("modifyPassword")) {

			UserManager um = UserManagerFactory.getInstance().createUserManager();
			final String email = request.getParameter("email");
			final DefaultUserHolder uh = um.fetchUserHolder(email, null);

			if( uh != null) {

				// The count is passed as a string, for example 5 becomes "5".
				request.setAttribute("numVersionsToKeep", "" + uh.getNumVersionsToKeep());
				request.setAttribute("diskQuota",  uh.getDiskQuota());
				request.setAttribute("password", uh.getPassword());
				request.setAttribute("fullName", uh.getFullName());
				request.setAttribute("email", email);
				request.setAttribute("login", email);		// same as email
				request.setAttribute("requiredBandwidthInKBPS", uh.getRequiredBandwidthInKBPS());
				request.setAttribute("selFilter", uh.getSelFilter());
				request.setAttribute("reportRecipient", uh.getReportRecipient());
						
				// email is not editable if its a valid email address
				if( !EmailValidator.isValidEmail(email)) {
					request.setAttribute("displayEmail", "true");
				}
				
				if( !uh.isActive()) {
					request.setAttribute("active", "false");
				}
								
				// Pass on the setting to JSP if deleted files retention period is more than zero
				if( AppConfig.getInstance().getIntValue("deleteRetentionPeriod", 100) > 0) {
					request.setAttribute("daysForDeleteRetention", uh.getDaysForDeleteRetention());
				}
				
				if( AppConfig.getInstance().getBooleanValue( "allowIPRestrictionViaGui")) {
					request.setAttribute("allowIPRestrictionViaGui", "true");
					request.setAttribute("allowedIPAddresses", uh.getAllowedIPAddresses());
				}
				
				dispatchToJsp("ModifyUser.jsp");
			} else {
				displayText("No user found");
			}

		} else  if( operation != null && operation.equals("saveUser")) {
			
			if( DrBackupManager.getDrType() == 1) {
				request.setAttribute("errorMessage", "This server is designated as a backup server for disaster recovery. You cannot make changes to users from this server. Connect to the primary server instead.");
				showUserConfig();
				return;
			}
			
			final UserManager um = UserManagerFactory.getInstance().createUserManager();
			String email = request.getParameter("email");
			
			if( email != null) {
				// The email is trimmed so the lookup matches the stored login.
				email = email.trim();
			}

			final DefaultUserHolder uh = um.fetchUserHolder(email, null);

			if( uh != null) {

				// These fields are overwritten straight from the request. The active flag is true
				// only when the checkbox parameter is present.
				uh.setFullName(request.getParameter( "fullName"));
				uh.setPassword(request.getParameter("password"));
				uh.setDiskQuota(request.getParameter("diskQuota") );
				uh.setActive( request.getParameter("active") != null);
				uh.setReportRecipient( request.getParameter("reportRecipient"));

				try {
					uh.setNumVersionsToKeep(Integer.parseInt(request.getParameter("numVersionsToKeep")));
				} catch( Throwable t) {
					// ignore the error, old value should remain
				}
				
				// Deleted files retention period
				String s = request.getParameter("daysForDeleteRetention");
				// A missing or non-numeric retention resets to 0, unlike the version count, which
				// keeps its old value.
				if( s != null && GenericUtils.isNumeric(s)) {
					uh.setDaysForDeleteRetention(Integer.parseInt(s));
				} else {
					uh.setDaysForDeleteRetention(0);
				}
				
				s = request.getParameter("requiredBandwidthInKBPS");
				if( s != null && GenericUtils.isNumeric(s)) {
					uh.setRequiredBandwidthInKBPS(Integer.parseInt(s));
				} else {
					uh.setRequiredBandwidthInKBPS(0);	// reset the value to default
				}
				
				// store list of allowed IPs
				if( AppConfig.getInstance().getBooleanValue("allowIPRestrictionViaGui")) {
					// When GUI IP restriction is off, the stored list is left untouched.
					uh.setAllowedIPAddresses(request.getParameter("allowedIPAddresses"));
				}
				
				// A missing filter is stored as "" rather than null.
				uh.setSelFilter(request.getParameter("selFilter") == null ? "" : request.getParameter("selFilter"));
				um.modifyUser(uh);
				um.save();

			} else {
				// An unknown user is only logged. The user list is still shown below.
				LoggingFW.log( LoggingFW.ERROR, this, "Unable to save user. Invalid email: "+email);
			}

			showUserConfig();
			
		} else if( operation != null && operation.equals("viewProfile")) {			
			showUserProfiles();
		} else if( operation != null && operation.equals("deleteProfile")) {			
			
			final String email = request.getParameter("email");
			final UserManager um = UserManagerFactory.getInstance().createUserManager();
			final DefaultUserHolder uh = um.fetchUserHolder(email, null);

			if( uh != null) {
				
				File userRepo = uh.getFullRepositoryPath();			
				final String profileName = request.getParameter("profileName");
				// The profile must resolve, after canonicalisation, to a path below the user's
				// repository. "../other" is rejected, and so is "", which resolves to the
				// repository itself.
				if( profileName == null || !isInsideFolder(userRepo, new File(userRepo, profileName))) {
					displayError("Profile not found", "Invalid profile specified");
					return;
				}
				File profileFolder = new File(userRepo, profileName);
				// The transform is applied after the containment check, to the already-validated
				// path.
				profileFolder = PathTransformerRegistry.getInstance().transform(profileFolder);
				
				// An existing profile folder is deleted and the deletion queued for DR backup.
				// Otherwise any exception folder recorded for this profile is removed instead.
				if( profileFolder.isDirectory() && profileFolder.exists()) {			
					GenericUtils.deleteFolder( profileFolder);
					DrBackupManager.getInstance().backupFileAsync(profileFolder);
				} else {
					final File exceptionFolder = RepositoryExceptions.getInstance().getExceptionFolder(email, profileName);
					if( exceptionFolder != null) {
						GenericUtils.deleteFolder( exceptionFolder);
						DrBackupManager.getInstance().backupFileAsync(exceptionFolder);
					}
				}
				
				// Remove the associated .meta file
				final File metaFile = new File( profileFolder.getAbsolutePath() + ".meta");
				// The sidecar files are removed in both branches. The delete result is ignored, so
				// a missing file is not an error. The slaves are still told about the path.
				metaFile.delete();
				DrBackupManager.getInstance().backupFileToSlaves(metaFile);
				
				// Delete the associated suffix file
				final File suffixFile = new File( profileFolder.getAbsolutePath() + FileSuffixes.SUFFIX);
				suffixFile.delete();
				DrBackupManager.getInstance().backupFileToSlaves(suffixFile);
								
				showUserProfiles();
				
			} else {
				displayError("User not found", "Invalid user specified");
			}
						
		}else if( operation != null && operation.equals("ddc")) {

			final String email = request.getParameter("email");
			// Without an email there is nothing to look up, so the user list is shown.
			if( email == null) {
				showUserConfig();
				return;
			}
			
			final UserManager um = UserManagerFactory.getInstance().createUserManager();
			final DefaultUserHolder uh = um.fetchUserHolder(email, null);

			if( uh != null) {

				DeleteManager dm = new DeleteManager(email); 
				final List ids = dm.loadDeletedFiles(true);
				request.setAttribute("holders", ids);
				request.setAttribute("userName", uh.getFullName());
				request.setAttribute("delRetention", ""+uh.getDaysForDeleteRetention());

				dispatchToJsp("UserFileDC.jsp");
			} else {
				displayError("User not found", "Invalid user specified");
			}

		} else if( operation != null && operation.equals("cdf")) {

			final String email = request.getParameter("email");
			if( email == null) {
				showUserConfig();
				return;
			}
			
			final UserManager um = UserManagerFactory.getInstance().createUserManager();
			final DefaultUserHolder uh = um.fetchUserHolder(email, null);

			if( uh != null) {
				DeleteManager dm = new DeleteManager(email);
				// The page reports only that the request was submitted, not how the cleanup ended.
				dm.startCleanup();
				
				request.setAttribute("infoMessage", "A request has been submitted to delete files");
				showUserConfig();
			} else {
				displayError("User not found", "Invalid user specified");
			}
		} else if( operation != null && operation.equals("rdu")) {
			// Refresh the disk usage

			final String email = request.getParameter("email");
			final UserManager um = UserManagerFactory.getInstance().createUserManager();
			final DefaultUserHolder uh = um.fetchUserHolder(email, null);

			if( uh == null) {
				LoggingFW.log( LoggingFW.ERROR, this, "Invalid user");
				request.setAttribute("errorMessage", "Invalid user. Cannot continue");
				showUserConfig();
			} else {
				final DiskUsageCalculator duc = new DiskUsageCalculator();
				// This returns before the calculation finishes, so the page still shows the old
				// usage.
				duc.updateDiskUsageAsync(uh, false);
					
				request.setAttribute("infoMessage", "A request has been submitted. Values will get refreshed in a few minutes.");
				showUserConfig();
			}

		} else  if( operation != null && operation.equals("mro")) {

			final String email = request.getParameter("email");
			final String profileName = request.getParameter("profileName");
			
			final UserManager um = UserManagerFactory.getInstance().createUserManager();
			final DefaultUserHolder uh = um.fetchUserHolder(email, null);

			if( uh != null) {
				final ProfileReadOnlyFlag fl = new ProfileReadOnlyFlag( uh, profileName);
				boolean piro = fl.isReadOnly();
				request.setAttribute("piro", "" + piro);
				// The existing IP exceptions are loaded only for a profile that is already read
				// only.
				if( piro) {
					// profile is originally read only
					request.setAttribute("eil", fl.readExceptions() );	// existing IPs list
				}
				dispatchToJsp("MarkProfileReadOnly.jsp");
			} else {
				displayError("User not found", "Invalid user specified");
			}
			
		} else  if( operation != null && operation.equals("srotrue")) {
			// set profile read only to true
			setProfileReadOnly(true);
		} else  if( operation != null && operation.equals("srofalse")) {
			// set profile read only to false
			setProfileReadOnly(false);
		} else  if( operation != null && operation.equals("rei")) {
			// Remove existing IP from the list of ips allowed to connect
			modifyIpEntry(false);			
		} else  if( operation != null && operation.equals("aei")) {
			// Add entry to the list of allowed IPs
			modifyIpEntry(true);
		} else  if( operation != null && operation.equals("showLimits")) {
			// Show limits applicable to the user
			String email = request.getParameter("email");
			String profileName = request.getParameter("profileName");
			final UserManager um = UserManagerFactory.getInstance().createUserManager();
			final DefaultUserHolder uh = um.fetchUserHolder(email, null);

			if( uh != null) {
				// make sure the user exist.
				// Get the current max run time for the user
				int maxRuntime = JobTerminationManager.getInstance().getTerminationTime(uh, profileName);
				request.setAttribute("maxRuntime", String.valueOf(maxRuntime));
				dispatchToJsp( "ProfileLimits.jsp");
			} else {
				displayError("User not found", "Invalid user specified");
			}			
		} else if( operation != null && operation.equals("saveLimits")) {
			// Save limits applicable to the user
			String email = request.getParameter("email");
			String profileName = request.getParameter("profileName");
			// A missing or non-integer runtime is saved as -1.
			int max = -1;
			try {
				max = Integer.parseInt(request.getParameter("maxRuntime"));
			} catch( Exception e) {
				// value was empty. We will leave the max to -1. 
			}
			
			final UserManager um = UserManagerFactory.getInstance().createUserManager();
			final DefaultUserHolder uh = um.fetchUserHolder(email, null);

			if( uh != null) {
				// make sure the user exist.
				JobTerminationManager.getInstance().setTerminationTime( uh, profileName, max);
				showUserProfiles();
			} else {
				displayError("User not found", "Invalid user specified");
			}			
		} else {
			showUserConfig();
		}
	}

	/**
	 * Checks whether the given file lies below the given base folder.
	 * 
	 * @param base base folder
	 * @param f file to check
	 * @return true if f is located inside base
	 */
	private static boolean isInsideFolder( File base, File f) {
		try {
			// Canonical paths resolve "..", "." and links before the prefix test. An IOException
			// counts as outside.
			String basePath = base.getCanonicalPath();
			// The trailing separator stops "/data/user" from matching "/data/username/x".
			if( !basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			return f.getCanonicalPath().startsWith(basePath);
		} catch( IOException e) {
			return false;
		}
	}

	/**
	 * Escapes HTML markup characters in the given text.
	 * 
	 * @param s text to escape
	 * @return escaped text
	 */
	private static String escapeHtml( String s) {
		// s must not be null. Only the five markup characters change, so "a<b" becomes "a&lt;b".
		final StringBuilder sb = new StringBuilder(s.length());
		for( char c : s.toCharArray()) {
			switch( c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Converts the given repository path to an absolute path. On Windows, a
	 * path starting with a slash is created if it does not exist yet.
	 * 
	 * @param path repository path entered by the user
	 * @param err receives the reason if the path is not acceptable
	 * @return the absolute path, or null if the path is not acceptable
	 */
	private static String toAbsolutePath( String path, StringBuffer err) {
		if( path == null) {
			return null;
		}
		
		// The path is resolved up front so the error message can show what the relative input
		// would become.
		final File absoluteFile = new File(path).getAbsoluteFile();
		final String notAbsoluteMsg = "Repository path must be an absolute value.<br><br>For example: <b>" + escapeHtml(absoluteFile.toString()) + "</b><br><br>";
		final String createFailedMsg = "Unable to create folder: " + absoluteFile.getAbsolutePath();
		
		if( OsUtils.isWindows()) {
			// A leading slash or backslash means the root of the current drive. Such a folder is
			// created if missing. The exists() check keeps mkdirs() from failing on a folder that
			// is already there.
			if( path.startsWith("/") || path.startsWith("\\")) {
				if( !absoluteFile.exists() && !absoluteFile.mkdirs()) {
					err.append(createFailedMsg);
					return null;
				}
				return absoluteFile.getAbsolutePath();
			}
			// drive letter, e.g. C:
			if( path.length() > 1 && path.charAt(1) == ':') {
				return absoluteFile.getAbsolutePath();
			}
			err.append(notAbsoluteMsg);
			return null;
		}
		
		// Elsewhere, the path must start with "/" and is never created here.
		if( path.startsWith("/")) {
			return absoluteFile.getAbsolutePath();
		}
		err.append(notAbsoluteMsg);
		return null;
	}

	/**
	 * Handles the rei and aei operations, which remove an existing IP or
	 * add an IP entry respectively.
	 * 
	 * @param isAdd if true, add an entry to the list. Otherwise remove existing ip
	 */
	private void modifyIpEntry( boolean isAdd) {

		final String ip = request.getParameter( "ip");
		final String email = request.getParameter("email");
		final String profileName = request.getParameter("profileName");
		
		UserManager um = UserManagerFactory.getInstance().createUserManager();
		final DefaultUserHolder uh = um.fetchUserHolder(email, null);
		
		if( uh == null) {
			displayError("User not found", "Invalid user specified");
			return;
		} 
		
		final ProfileReadOnlyFlag puro = new ProfileReadOnlyFlag( uh, profileName);
		List <String>list = puro.readExceptions();		// existing ips
		// A profile with no exceptions yet is treated as an empty list.
		if( list == null) {
			list = new ArrayList<String>();			
		}
		
		if( isAdd) {
			// Adding is idempotent, so the same IP is never stored twice. Removing drops only the
			// first match.
			if( !list.contains(ip)) {
				list.add(ip);
			}
		} else {
			list.remove(ip);
		}
		// The whole list is rewritten, not just the changed entry.
		puro.writeExceptions(list);	// update the ips
		
		showUserProfiles();		
	}
	
	/**
	 * Changes the readonly flag of a profile to true or false. 
	 * 
	 * @param shouldSetReadOnly if true, set readonly to true. Otherwise 
	 * set the flag to false
	 */
	private void setProfileReadOnly( boolean shouldSetReadOnly) {
		
		String email = request.getParameter("email");
		String profileName = request.getParameter("profileName");
		
		UserManager um = UserManagerFactory.getInstance().createUserManager();
		final DefaultUserHolder uh = um.fetchUserHolder(email, null);
		
		if( uh == null) {
			displayError("User not found", "Invalid user specified");
			return;
		} 
		
		ProfileReadOnlyFlag puro = new ProfileReadOnlyFlag( uh, profileName);
		
		if( shouldSetReadOnly) {
			puro.setReadOnly();
		} else {
			puro.clearReadOnly();
		}
		
		showUserProfiles();
	}
	
	/**
	 * Generate a list of available user profiles and show
	 * them on the UserProfile.jsp page.
	 */
	private void showUserProfiles() {

		final String email = request.getParameter("email");
		final UserManager um = UserManagerFactory.getInstance().createUserManager();
		final DefaultUserHolder uh = um.fetchUserHolder(email, null);

		if( uh == null) {
			displayError("User not found", "Invalid user specified");
			return;
		} 
		
		request.setAttribute("userName", uh.getFullName());
		
		// Generate a list of available profiles. 
		FileNameFilter fnf = new FileNameFilter();
		fnf.setFileType(2);
		fnf.setAcceptAll(true);
							
		final List<String> profiles = uh.getProfiles(true);		

		final List <UserProfileBean> list = new ArrayList<UserProfileBean> ();

		for( int j=0; j<profiles.size(); j++) {
			DiskUsageCalculator mtr = new DiskUsageCalculator();			
			DiskUsageStats stats = mtr.readMetaFile(uh, profiles.get(j));
			// Profiles whose meta file cannot be loaded are left off the page.
			if( stats == null || !stats.isLoaded()) {
				continue;
			}
			long lastAccessDate = stats.getLastAccess();
			boolean isEncrypted = stats.isEncrypted();
			
			final UserProfileBean b = new UserProfileBean();
			b.setDiskUsed(GenericUtils.formatSize(stats.getDiskSize()));
			b.setProfileName(profiles.get(j));
			// A last access of 0 means no access time was recorded.
			b.setLastAccessDate(lastAccessDate == 0 ? "Not available" : GenericUtils.formatDate(lastAccessDate));		
			b.setEncrypted(isEncrypted ? "Yes" : "No");
			
			final ProfileReadOnlyFlag puro = new ProfileReadOnlyFlag(uh, profiles.get(j));
			b.setReadonly(puro.isReadOnly());	
			
			list.add(b);
		}

		request.setAttribute("profiles", list);
		dispatchToJsp("UserProfile.jsp");
	}

	
	/**
	 * This method determines whether we can add a user to the system. 
	 * 
	 * @return true if a new user can be added to the system.
	 */
	private static boolean canAddUser( ) {

		UserManager um = UserManagerFactory.getInstance().createUserManager();
		// User limit stored in server configuration file.
		long uc = AppConfig.getInstance().getIntValue(GenericUtils.shiftCharsForward("drmdbhKqdrt"), 1);
				
		LicenseChecker licenseChecker = new LicenseChecker();
		boolean isFullLicense = licenseChecker.isFullLicense();		
		
		// A full license ignores the count. Otherwise the number of users must stay strictly below
		// the limit: with a limit of 5 and 5 users, no user can be added.
		if ( isFullLicense || um.getTotalUserCount() < uc) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Forward the call to UserConfig.jsp to manage users
	 */
	private void showUserConfig() {

		// When adding is not allowed, the new-user link points to the buy page.
		if( canAddUser() ) {
			request.setAttribute("urlForNewUser", "");
		} else {
			request.setAttribute("urlForNewUser", "app?operation=buy");	
		}
		
		request.setAttribute("showAjaxOpenFileDlg.css", "true");
		request.setAttribute("hideForms", "true");
		
		UserManager um = UserManagerFactory.getInstance().createUserManager();
		final List <DefaultUserHolder> usersList = um.getAllUsers();
		request.setAttribute("users", usersList);
		
		// Read default repository path from server
		request.setAttribute("defaultRepPath", AppConfig.getInstance().getStringValue( "defaultRepPath", ""));
		
		dispatchToJsp("UserConfig.jsp");
	}
}
