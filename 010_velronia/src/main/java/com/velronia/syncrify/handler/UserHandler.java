/*
 * Handles user administration, choosing a branch by the "st" parameter: add, remove, edit or save
 * a user, list or delete profiles, list or submit file deletions, refresh disk usage, or otherwise
 * show the user list. Users are looked up by email through a UserManager made fresh from
 * UserManagerFactory, and branches that change users call save() right after the change. Results
 * reach the page through request attributes and a JSP dispatch, mostly via showUserConfig.
 */
package com.velronia.syncrify.handler;

import common.OsInfo;
import com.velronia.commons.util.FileNameFilter;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.bean.UserProfileBean;
import com.velronia.syncrify.client.ClientProfile;
import com.velronia.syncrify.core.DiskUsageCalculator;
import com.velronia.syncrify.core.LicenseChecker;
import com.velronia.syncrify.core.ProfileStats;
import com.velronia.syncrify.core.RepositoryResolver;
import com.velronia.syncrify.core.UserFileDeletion;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UserHandler extends SyncrifyHandler {

	@Override
	protected void dealWithIt() {

		String st;

		if ((st = request.getParameter("st")) != null && st.equals("addUser")) {

			// The licence limit is checked before any input is read, so a full server sends the
			// request to the buy page even if the form is invalid.
			if (canAddUser() == false) {
				worker.dispatch("buy", request, response);
				return;
			}

			String fullName = request.getParameter("fullName");
			String email = request.getParameter("login");
			String password = request.getParameter("password");
			String diskPath = request.getParameter("selectedPath");
			String diskQuota = request.getParameter("diskQuota");

			// Only the email is trimmed; the other fields are stored as sent, although the blank
			// checks below trim them.
			if (email != null)
				email = email.trim();

			// sb collects every validation message as a list item, so all problems are reported
			// together instead of stopping at the first.
			StringBuffer sb = new StringBuffer();

			if (fullName == null || fullName.trim().length() == 0) {
				sb.append("<li>Full name is missing</li>");
			}
			if (email == null || email.trim().length() == 0) {
				sb.append("<li>Email address is missing</li>");
			}
			if (password == null || password.trim().length() == 0) {
				sb.append("<li>Password is missing</li>");
			}
			if (diskPath == null || diskPath.trim().length() == 0) {
				sb.append("<li>Repository path is missing</li>");
			}
			// A missing quota becomes "-1"; an empty one is kept as it is.
			if (diskQuota == null) {
				diskQuota = "-1";
			}

			// sb1 receives the reason from checkRepositoryPath, which returns null on failure and
			// otherwise the absolute path that replaces diskPath.
			StringBuffer sb1 = new StringBuffer();
			if (diskPath != null && diskPath.length() > 0) {
				diskPath = checkRepositoryPath(diskPath, sb1);
				if (diskPath == null) {
					sb.append("<li>").append(sb1).append("</li>");
				}
			}

			// Check if user already exists
			UserManager userManager = UserManagerFactory.getInstance().createUserManager();
			// The lookup passes a null password, and a non-null result means the email is already
			// taken.
			DefaultUserHolder holder = (DefaultUserHolder) (userManager.fetchUserHolder(email, null));

			if (holder != null) {
				sb.append("<li>Another user with same email address already exist.</li>");
			}

			if (sb.length() > 0) {
				request.setAttribute("errorMessage", "<h4>ERROR</h4><ul>" + sb.toString() + "</ul>Please try again.");
				showUserConfig();
				return;
			}

			int numVersions = 0;
			try {
				// A missing or non-numeric value throws and ends the request with its own error; a
				// negative value such as -3 is clamped to 0 instead of being rejected.
				numVersions = Integer.parseInt(request.getParameter("numVersionsToKeep"));
				if (numVersions < 0) numVersions = 0;
			} catch (Throwable th) {
				request.setAttribute("errorMessage", "<ul>Maximum version must be a valid integer greater than or equal to 0</ul>");
				showUserConfig();
				return;
			}

			holder = new DefaultUserHolder();
			holder.setFullName(fullName);
			holder.setLogin(email);
			holder.setPassword(password);
			holder.setRepositoryPath(diskPath);
			holder.setNumVersionsToKeep(numVersions);
			holder.setDiskQuota(diskQuota);
			holder.setRequiredBandwidthInKBPS(0);
			holder.setActive(true);
			holder.setSelFilter("");

			userManager.addUser(holder);
			userManager.save();

			showUserConfig();

		} else if (st != null && st.equals("removeUser")) {

			String email = request.getParameter("email");
			UserManager userManager = UserManagerFactory.getInstance().createUserManager();
			userManager.removeUser(email);
			userManager.save();

			showUserConfig();

		} else if (st != null && st.equals("modifyPassword")) {

			UserManager userManager = UserManagerFactory.getInstance().createUserManager();
			String email = request.getParameter("email");
			DefaultUserHolder userHolder = (DefaultUserHolder) (userManager.fetchUserHolder(email, null));
			if (userHolder != null) {
				// Each stored value is copied into a request attribute for ModifyUser.jsp;
				// "active" is set only for an inactive user, so its absence means active.
				request.setAttribute("numVersionsToKeep", "" + userHolder.getNumVersionsToKeep());
				request.setAttribute("diskQuota", userHolder.getDiskQuota());
				request.setAttribute("password", userHolder.getPassword());
				request.setAttribute("fullName", userHolder.getFullName());
				request.setAttribute("email", email);
				request.setAttribute("login", email);
				request.setAttribute("requiredBandwidthInKBPS", userHolder.getRequiredBandwidthInKBPS());
				request.setAttribute("selFilter", userHolder.getSelFilter());
				if (userHolder.isActive() == false) {
					request.setAttribute("active", "false");
				}

				// The retention field is offered only when the global deleteRetentionPeriod
				// (default 100) is above 0; a value of 0 hides it.
				int nDays = (int) (AppConfig.getInstance().getLongValue("deleteRetentionPeriod", 100));
				if (nDays > 0) {
					request.setAttribute("daysForDeleteRetention", userHolder.getDaysForDeleteRetention());
				}
				// IP restrictions appear only when allowIPRestrictionViaGui is true, and saveUser
				// checks the same switch before accepting them.
				if (AppConfig.getInstance().getBooleanValue("allowIPRestrictionViaGui") == true) {
					request.setAttribute("allowIPRestrictionViaGui", "true");
					request.setAttribute("allowedIPAddresses", userHolder.getAllowedIPAddresses());
				}

				dispatchToJsp("ModifyUser.jsp");
			} else {
				displayText("No user found");
			}

		} else if (st != null && st.equals("saveUser")) {

			UserManager userManager = UserManagerFactory.getInstance().createUserManager();
			String email = request.getParameter("email");
			if (email != null)
				email = email.trim();

			// As in addUser, the email is trimmed first, so a padded value still finds the user.
			DefaultUserHolder userHolder = (DefaultUserHolder) (userManager.fetchUserHolder(email, null));
			if (userHolder != null) {
				userHolder.setFullName(request.getParameter("fullName"));
				userHolder.setPassword(request.getParameter("password"));
				userHolder.setDiskQuota(request.getParameter("diskQuota"));
				// Any value, even an empty one, makes the user active; only an absent parameter
				// deactivates the user.
				userHolder.setActive(request.getParameter("active") != null);
				// A missing or invalid number leaves the stored version count unchanged, whereas
				// the add path rejects it.
				try {
					userHolder.setNumVersionsToKeep(Integer.parseInt(request.getParameter("numVersionsToKeep")));
				} catch (Throwable th) {

				}
				// A missing or non-numeric retention or bandwidth value resets that field to 0
				// instead of keeping the old one.
				String sNumDays = request.getParameter("daysForDeleteRetention");
				if (sNumDays != null && GenericUtils.isNumeric(sNumDays)) {
					userHolder.setDaysForDeleteRetention(Integer.parseInt(sNumDays));
				} else {
					userHolder.setDaysForDeleteRetention(0);
				}
				if ((sNumDays = request.getParameter("requiredBandwidthInKBPS")) != null && GenericUtils.isNumeric(sNumDays)) {
					userHolder.setRequiredBandwidthInKBPS(Integer.parseInt(sNumDays));
				} else {
					userHolder.setRequiredBandwidthInKBPS(0);
				}
				if (AppConfig.getInstance().getBooleanValue("allowIPRestrictionViaGui") == true) {
					userHolder.setAllowedIPAddresses(request.getParameter("allowedIPAddresses"));
				}
				userHolder.setSelFilter((request.getParameter("selFilter") == null ? "" : request.getParameter("selFilter")));
				userManager.modifyUser(userHolder);
				userManager.save();
			} else {
				// An unknown email is only logged; the user list is still shown.
				LoggingFW.log(40000, this, "Unable to save user. Invalid email: " + email);
			}

			showUserConfig();

		} else if (st != null && st.equals("viewProfile")) {

			showProfiles();

		} else if (st != null && st.equals("deleteProfile")) {

			// It deletes both the folder and meta data file

			String email = request.getParameter("email");
			UserManager userManager = UserManagerFactory.getInstance().createUserManager();
			DefaultUserHolder userHolder = (DefaultUserHolder) userManager.fetchUserHolder(email, null);
			if (userHolder != null) {
				File repoDir = userHolder.getFullRepositoryPath();
				String profileName = request.getParameter("profileName");
				File f = new File(repoDir, profileName);
				// The profile name comes from the request, so canonical paths are compared before
				// anything is deleted: "../other" resolving outside repoDir is refused. An empty
				// name resolves to repoDir itself, which lacks the trailing separator, so it is
				// refused too.
				if (isInsideFolder(repoDir, f) == false) {
					displayError("Profile not found", "Invalid profile specified");
					return;
				}
				// When no folder exists at that path, RepositoryResolver is asked for the
				// profile's folder by email and name, and only a folder it finds is deleted.
				if (f.isDirectory() == false || f.exists() == false) {
					// No physical folder found with this name, so lets try looking into the repository
					File resolved = RepositoryResolver.getInstance().findProfileFolder(email, profileName);
					if (resolved != null) {
						GenericUtils.deleteFolder(resolved);
					}
				} else {
					GenericUtils.deleteFolder(f);
				}
				// The .meta and profile-extension files beside the folder are removed by name
				// whether or not a folder was deleted; File.delete just returns false when a file
				// is absent.
				File g = new File(f.getAbsolutePath() + ".meta");
				g.delete();
				g = new File(f.getAbsolutePath() + ClientProfile.PROFILE_EXTENSION);
				g.delete();
				showProfiles();
			} else {
				displayError("User not found", "Invalid user specified");
			}
		} else if (st != null && st.equals("ddc")) {

			String email = request.getParameter("email");
			if (email == null) {
				showUserConfig();
			}

			UserManager userManager = UserManagerFactory.getInstance().createUserManager();
			DefaultUserHolder userHolder = (DefaultUserHolder) userManager.fetchUserHolder(email, null);
			if (userHolder != null) {
				// UserFileDeletion is built per email; this branch lists its candidates, while the
				// cdf branch below submits the deletion.
				UserFileDeletion ufd = new UserFileDeletion(email);
				List l = ufd.getCandidates(true);
				request.setAttribute("holders", l);
				request.setAttribute("userName", userHolder.getFullName());
				request.setAttribute("delRetention", "" + userHolder.getDaysForDeleteRetention());
				dispatchToJsp("UserFileDC.jsp");
			} else {
				displayError("User not found", "Invalid user specified");
			}

		} else if (st != null && st.equals("cdf")) {

			String email = request.getParameter("email");
			if (email == null) {
				showUserConfig();
			}

			UserManager userManager = UserManagerFactory.getInstance().createUserManager();
			DefaultUserHolder userHolder = (DefaultUserHolder) userManager.fetchUserHolder(email, null);
			if (userHolder != null) {
				UserFileDeletion ufd = new UserFileDeletion(email);
				ufd.submitDeletion();
				request.setAttribute("infoMessage", "A request has been submitted to delete files");
				showUserConfig();
			} else {
				displayError("User not found", "Invalid user specified");
			}

		} else if (st != null && st.equals("rdu")) {

			String email = request.getParameter("email");

			UserManager userManager = UserManagerFactory.getInstance().createUserManager();
			DefaultUserHolder user = userManager.fetchUserHolder(email, null);
			if (user == null) {
				LoggingFW.log(40000, this, "Invalid user");
				request.setAttribute("errorMessage", "Invalid user. Cannot continue");
				showUserConfig();
				return;
			}

			DiskUsageCalculator duc = new DiskUsageCalculator();
			// The refresh is requested and the list is shown at once; the info message tells the
			// admin that the figures update later.
			duc.refresh(user, false);
			request.setAttribute("infoMessage", "A request has been submitted. Values will get refreshed in a few minutes.");
			showUserConfig();

		} else  {
			// Any other or missing st value shows the user list.
			showUserConfig();
		}
	}

	/**
	 * Validates the repository path and returns its absolute form, or null after appending the reason to errors
	 */
	private String checkRepositoryPath(String path, StringBuffer errors) {
		// Returns null without adding a reason when the path is null.
		if (path == null) {
			return null;
		}
		// The absolute form is computed first because both messages quote it, the first as an
		// example of a correct value.
		File absoluteFile = new File(path).getAbsoluteFile();
		String notAbsolute = "Repository path must be an absolute value.<br><br>For example: <b>" + absoluteFile + "</b><br><br>";
		String cannotCreate = "Unable to create folder: " + absoluteFile.getAbsolutePath();
		// On Windows, a drive path such as "D:\data" (':' as the second character) is accepted
		// without creating anything. A path starting with / or \ is resolved against the current
		// drive and created if missing. Anything else, such as "data", is rejected.
		if (OsInfo.isWindows()) {
			if (!path.startsWith("/") && !path.startsWith("\\")) {
				if (path.length() > 1 && path.charAt(1) == ':') {
					return absoluteFile.getAbsolutePath();
				}
				errors.append(notAbsolute);
				return null;
			}
			if (!absoluteFile.exists() && !absoluteFile.mkdirs()) {
				errors.append(cannotCreate);
				return null;
			}
			return absoluteFile.getAbsolutePath();
		}
		// On other systems only a path beginning with / is accepted, and no folder is created.
		if (path.startsWith("/")) {
			return absoluteFile.getAbsolutePath();
		}
		errors.append(notAbsolute);
		return null;
	}

	/**
	 * Shows a list of all current users. The link for a new user points to the buy page when no more users can be added
	 */
	private void showUserConfig() {

		if (canAddUser()) {
			request.setAttribute("urlForNewUser", "");
		} else {
			request.setAttribute("urlForNewUser", "app?operation=buy");
		}

		request.setAttribute("showAjaxOpenFileDlg.css", "true");
		request.setAttribute("hideForms", "true");
		request.setAttribute("users", UserManagerFactory.getInstance().createUserManager().getAllUsers());
		dispatchToJsp("UserConfig.jsp");
	}

	/**
	 * Returns true if the given file lies below the given folder
	 */
	private static boolean isInsideFolder(File folder, File f) {
		try {
			String folderPath = folder.getCanonicalPath();
			// Appending the separator stops a sibling such as "/repo2" from matching the prefix
			// "/repo", and makes the folder itself fail, since "/repo" does not start with
			// "/repo/".
			if (!folderPath.endsWith(File.separator)) {
				folderPath = folderPath + File.separator;
			}
			return f.getCanonicalPath().startsWith(folderPath);
		} catch (IOException e) {
			// If either path cannot be resolved, the file is treated as outside the folder.
			return false;
		}
	}

	/**
	 * Returns true if more users can be added
	 */
	private static boolean canAddUser() {
		UserManager um = UserManagerFactory.getInstance().createUserManager();
		// The limit is read from the configuration under a key held in scrambled form, with 1 as
		// the default.
		long maxUsers = AppConfig.getInstance().getLongValue(GenericUtils.unscramble("drmdbhKqdrt"), 1);
		boolean isEnterprise = new LicenseChecker().hasUnlimitedUsers();

		// An unlimited-user licence skips the count; otherwise, with a limit of 5 and 5 existing
		// users, adding is refused.
		if (isEnterprise == false && um.getTotalUserCount() >= maxUsers) {
			return false;
		}
		return true;
	}

	private void showProfiles() {

		String email = request.getParameter("email");
		UserManager userManager = UserManagerFactory.getInstance().createUserManager();
		DefaultUserHolder userHolder = (DefaultUserHolder) userManager.fetchUserHolder(email, null);
		if (userHolder == null) {
			displayError("User not found", "Invalid user specified");
			return;
		}
		request.setAttribute("userName", userHolder.getFullName());

		FileNameFilter fnf = new FileNameFilter();
		fnf.setMode(2);
		fnf.setEnabled(true);

		List l = userHolder.getProfiles(true);
		List l2 = new ArrayList();
		for (int i = 0; i < l.size(); i++) {
			// Each profile gets its own DiskUsageCalculator; profiles whose stats are null or not
			// valid are left off the page.
			ProfileStats profileStats = new DiskUsageCalculator().calculate(userHolder, (String) (l.get(i)));
			if (profileStats != null && profileStats.isValid()) {
				long lLastAccessedOn = profileStats.getLastAccessTime();
				boolean isProfileEncrypted = profileStats.isEncrypted();
				UserProfileBean userProfileBean = new UserProfileBean();
				userProfileBean.setDiskUsed(GenericUtils.formatSize(profileStats.getDiskUsed()));
				userProfileBean.setProfileName((String) (l.get(i)));
				// A last access time of 0 shows as "Not available" instead of a formatted date.
				userProfileBean.setLastAccessDate(lLastAccessedOn == 0 ? "Not available" : GenericUtils.formatDate(lLastAccessedOn));
				userProfileBean.setEncrypted(isProfileEncrypted ? "Yes" : "No");
				l2.add(userProfileBean);
			}
		}
		request.setAttribute("profiles", l2);
		dispatchToJsp("UserProfile.jsp");
	}
}
