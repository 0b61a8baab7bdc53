/*
 * Handles a forgotten-password request for a non-root site. Without an email parameter it shows
 * the request form. Otherwise it looks up the site administrator whose login equals that email
 * within the current site and mails that account's stored password to the login address. Database
 * errors and mail errors both end on the internal server error page.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailValidator;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.ExSITEADMIN;
import com.velronia.sradef.db.SiteAdminList;
import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.sradef.util.PageRenderer;
import com.velronia.sradef.util.SiteProfileManager;

import java.sql.SQLException;

public class PasswordReset extends AbstractPageHandler {

	@Override
	public boolean handle() {
		String email = request.getParameter("email");
		if (email == null || email.length() == 0) {
			dispatchToJsp ("ForgotPassword.jsp");
			return true;
		}

		// An empty or blank site directory stands for the root site, which this flow refuses.
		String siteName = SiteProfileManager.getInstance().getSiteDirectory(request); 
		if (siteName == null || siteName.trim().length() == 0) {
			displayError("Error", "Password for the root site cannot be reset using this method");
			return true;
		}

		// Make sure the email address actually exist in the database. If not then what is the point in resetting the password.
		SiteAdminList listManager = new SiteAdminList(dbConnection);
		try {
			// The filter joins the site-name clause from PageRenderer with the login. Single
			// quotes in the email are doubled so that, for example, o'neil becomes o''neil inside
			// the SQL string literal.
			int count = listManager.load(PageRenderer.siteNameClause(siteName) + " and LOGIN = '" + email.replace("'", "''") + "'");
			if (count == 0) {
				displayError("Invalid account", "No account exist for the given email address.");
				return true;
			}

			// Any count above zero proceeds, and the list's current entry is the account that gets
			// mailed.
			emailPassword(listManager.current());
		} catch (SQLException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
			displayInternalServerError();
		}

		return true;
	}

	/**
	 * Sends the password of the given user to the user's email address
	 * 
	 * @param user User whose password is sent
	 */
	private void emailPassword (ExSITEADMIN user) {
		final String subject	= "Help with your password";
		final String body		= "Your password is: " + user.getPassword();

		EmailValidator validator = getMailer();
		validator.setPersonalName("Webmaster");
		validator.setFromAddress("webmaster@webhost.example");

		try {
			// The login is the recipient address, and empty strings fill the next two address
			// arguments. Success is reported through the same displayError page that errors use.
			validator.sendTextMail(user.getLogin(), "", "", subject, body);
			displayError("Success",  "An email has been sent to " + user.getLogin() + " with your password.");
		} catch (VelroniaException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
			displayInternalServerError();
		}
	}
}
