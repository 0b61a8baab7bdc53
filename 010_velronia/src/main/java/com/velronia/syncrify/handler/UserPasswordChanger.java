/*
 * Lets the logged-in user change their own password: with st=save it checks the three fields, that
 * the two new values match, the password policy and the current password, then saves and redirects
 * to "app". Each failed check re-shows ChangeUserPwd.jsp with an error, and any other st just
 * shows that page.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.PasswordPolicy;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.IOException;

/** 
 * This handler allows a syncrify user to change his password
 */
public class UserPasswordChanger extends SyncrifyHandler {

	@Override
	protected void dealWithIt() {
		String st;

		if ((st = request.getParameter("st")) != null && st.equals("save")) {
			String existingPwd = request.getParameter("extPwd");
			String newPwd = request.getParameter("newPwd");
			String newPwdC = request.getParameter("newPwdC");

			// Blank means null or only whitespace, but the values themselves are used untrimmed.
			if (existingPwd == null || newPwd == null || newPwdC == null || existingPwd.trim().length() == 0 || newPwd.trim().length() == 0
					|| newPwdC.trim().length() == 0) {
				request.setAttribute("error", "Every field on this page is mandatory. You cannot leave it blank");
				dispatchToJsp("ChangeUserPwd.jsp");
				return;
			}
			if (newPwd.equals(newPwdC) == false) {
				request.setAttribute("error", "The two values for your new password do not match.");
				dispatchToJsp("ChangeUserPwd.jsp");
				return;
			}

			// Check if the new password complies with password policies
			PasswordPolicy pp = new PasswordPolicy();
			// validatePassword returns null for an acceptable password; otherwise it returns a
			// message that is appended to the error.
			String message = pp.validatePassword(newPwd);
			if (message != null) {
				request.setAttribute("error", "Your password does not comply with company policies. " + message);
				dispatchToJsp("ChangeUserPwd.jsp");
				return;
			}

			// Login (email address) of the current user
			String emailAddress = worker.getUserLogin();
			UserManager userManager = UserManagerFactory.getInstance().createUserManager();
			// Verify that existing password is correct
			DefaultUserHolder userHolder = (DefaultUserHolder) (userManager.fetchUserHolder(emailAddress, existingPwd));
			if (userHolder != null) {
				userHolder.setPassword(newPwd);
				userManager.modifyUser(userHolder);
				userManager.save();
			} else {
				request.setAttribute("error", "Your existing password is incorrect. Please try again.");
				dispatchToJsp("ChangeUserPwd.jsp");
				return;
			}

			// Redirect to home page with new password in effect
			try {
				// The redirect happens only after the new password is saved; a failure to send it
				// is logged, not shown to the user.
				response.sendRedirect("app");
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		} else {
			dispatchToJsp("ChangeUserPwd.jsp");
		}
	}
}
