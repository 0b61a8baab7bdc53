/*
 * Manages the site users of the site directory resolved from the request, with the st parameter
 * choosing to list users, show the editor, load a user for editing, ask for delete confirmation,
 * delete, or save. Each path that reads or changes a record first loads the SITEADMIN row by the
 * sid parameter. It acts only when the row's stored site name matches the request's site
 * directory, so rows of other sites are left untouched. Saves and deletes end by showing the list
 * again.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.net.mail.EmailValidator;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExSITEADMIN;
import com.velronia.sradef.db.SiteAdminList;
import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.sradef.util.PageRenderer;
import com.velronia.sradef.util.SiteProfileManager;

import java.sql.SQLException;
import java.sql.Timestamp;

public class ManageSiteUser extends AbstractPageHandler {

	@Override
	public boolean handle() {

		// Exact "adde" saves; otherwise the last characters choose the action, so "xa" shows the
		// editor and "xm" loads a user, while a missing or blank st lists users.
		String action = request.getParameter("st");
		if (action != null && action.trim().length() != 0) {
			if (action.equals("adde")) {
				addSiteUserToChoosenProfile();
			} else if (action.endsWith("a")) {
				showUserEditor();
			} else if (action.endsWith("m")) {
				modifySiteUser();
			} else if (action.endsWith("d")) {
				confirmDelete();
			} else if (action.endsWith("dc")) {
				performDelete();
			}
		} else {
			listSiteUsers();
		}
		return false;
	}

	private void listSiteUsers() {

		String siteName = SiteProfileManager.getInstance().getSiteDirectory(request);
		SiteAdminList siteUserList = new SiteAdminList(dbConnection);
		try {
			// If loading fails, the error is logged and the list object is still put on the
			// request and shown.
			siteUserList.load(PageRenderer.siteNameClause(siteName));
		} catch (SQLException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
		}
		request.setAttribute("siteUserList", siteUserList);
		dispatchToJsp("SiteUsers.jsp");
	}

	private void showUserEditor() {
		// Used both for a new user and to redisplay the form after validation errors found when
		// saving.
		forwardParams(request, response);
		dispatchToJsp("UserEditorFormHolder.jsp");
	}

	private void performDelete() {
		String sid = request.getParameter("sid");
		String siteName = SiteProfileManager.getInstance().getSiteDirectory(request);
		try {
			ExSITEADMIN siteAdmin = new ExSITEADMIN(dbConnection);
			// A null stored site name matches only a null or blank site directory; otherwise names
			// are compared ignoring case. A missing or non-numeric sid makes new Integer throw
			// NumberFormatException.
			if (siteAdmin.load(new Integer(sid)) && (siteAdmin.getSitename() == null ? (siteName == null || siteName.trim().length() == 0) : siteAdmin.getSitename().equalsIgnoreCase(siteName))) {
				siteAdmin.delete();
			}
		} catch (NumberFormatException e) {
			displayError("Error", "Invalid input");
			return;
		} catch (SQLException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
			displayInternalServerError();
			return;
		}
		listSiteUsers();
	}

	private void confirmDelete() {
		String sid = request.getParameter("sid");
		// The confirm link carries st=dc with the same sid, and the cancel link returns to the
		// plain list.
		askQuestion(
				"Are you sure you want to delete this user?",
				StaticConfig.getInstance().getControllerPath() + "?operation=siteuser&st=dc&sid=" + sid,
				StaticConfig.getInstance().getControllerPath() + "?operation=siteuser");
	}

	private void modifySiteUser() {

		String sid = request.getParameter("sid");

		ExSITEADMIN siteAdmin = new ExSITEADMIN(dbConnection);
		String siteName = SiteProfileManager.getInstance().getSiteDirectory(request);

		try {
			// When no row has this sid, nothing is dispatched.
			if (siteAdmin.load(new Integer(sid)) == true) {

				// This site check compares names with case, and a mismatch is logged with the sid.
				if (siteAdmin.getSitename() == null ? (siteName != null && siteName.trim().length() != 0) : ! siteAdmin.getSitename().equals(siteName)) {
					displayError("Error", "Invalid input");
					LoggingFW.log(LoggingFW.ERROR, this, "Wanted to modify SITEADMIN record but the site name " + siteName
							+ " does not match with the DB Record. SAID = " + sid);
					return;
				}

				int siteAdminType = siteAdmin.getAccesslevel();

				request.setAttribute("uid", siteAdmin.getLogin());
				request.setAttribute("pwd", siteAdmin.getPassword());
				// Bit 4 of the access level marks an owner: 6 & 4 = 4 gives "checked", while 2 & 4
				// = 0 gives an empty string.
				request.setAttribute("owner", ((siteAdminType & 4) > 0 ? "checked" : ""));
				// Sending sid back to the form makes the next save update this row instead of
				// inserting a new one.
				request.setAttribute("sid", sid);

				dispatchToJsp("UserEditorFormHolder.jsp");
			}
		} catch (NumberFormatException e) {
			displayError("Error", "Invalid input");
		} catch (SQLException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
			displayInternalServerError();
		}
	}

	private void addSiteUserToChoosenProfile() {

		String uid = request.getParameter("uid");
		String pwd = request.getParameter("pwd");
		String owner = request.getParameter("owner");
		String sid = request.getParameter("sid");

		// Only the presence of owner counts, so even an empty value gives level 6 instead of 2.
		int isOwner = (owner != null) ? 1 : 0;

		// Owners get bit 4 in addition to the base type 2
		int siteAdminType = 2;
		if (isOwner != 0) {
			siteAdminType = 6;
		}

		// Any message collected here sends the user back to the editor with errorMessage set, and
		// nothing is saved.
		StringBuffer e = new StringBuffer();
		if (uid == null || uid.trim().length() == 0) {
			e.append("User's email address cannot be left blank");
		}
		if (uid != null && EmailValidator.isValidEmail(uid) == false) {
			e.append("You did not specify a valid email address for the user.");
		}
		if (pwd == null || pwd.trim().length() == 0) {
			e.append("Password cannot be left blank");
		}

		if (e.length() > 0) {
			request.setAttribute("errorMessage", e);
			showUserEditor();
		} else {

			ExSITEADMIN siteAdmin = new ExSITEADMIN(dbConnection);
			String siteName = SiteProfileManager.getInstance().getSiteDirectory(request);

			// A blank sid means a new row, stamped with the current time and the site name, which
			// is stored as null when the site directory is blank.
			if (sid == null || sid.trim().length() == 0) {
				// New user case
				siteAdmin.setAccesslevel(Integer.valueOf(siteAdminType));
				siteAdmin.setCreatedon(new Timestamp(System.currentTimeMillis()));
				siteAdmin.setLogin(uid);
				siteAdmin.setPassword(pwd);
				siteAdmin.setSitename(siteName.trim().length() == 0 ? null : siteName);
				siteAdmin.insert();
			} else {
				// An existing user id was supplied, so update that record.
				try {
					// The update changes only access level, login and password. A row of another
					// site is skipped without an error before the list is shown.
					if (siteAdmin.load(new Integer(sid)) == true && (siteAdmin.getSitename() == null ? (siteName == null || siteName.trim().length() == 0) : siteAdmin.getSitename().equalsIgnoreCase(siteName))) {
						siteAdmin.setAccesslevel(Integer.valueOf(siteAdminType));
						siteAdmin.setLogin(uid);
						siteAdmin.setPassword(pwd);
						siteAdmin.update();
					}
				} catch (NumberFormatException e1) {
					displayError("Error", "Invalid input");
					return;
				} catch (SQLException e1) {
					LoggingFW.log(LoggingFW.ERROR, this, e1.getMessage(), e1);
					displayInternalServerError();
					return;
				}
			}
			listSiteUsers();
		}

	}
}
