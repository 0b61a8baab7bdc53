package com.velronia.syncrify.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.PasswordPolicy;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.IOException;

/**
 * This handler allows users to change their passwords from 
 * ChangeUserPwd.jsp
 */

public class UserPasswordChanger extends SyncrifyHandler {

	/**
	 * Only "st=save" changes the password. Any other request just shows the form.
	 */
	@Override
	protected void dealWithIt() {

		final String operation = request.getParameter("st");

		if( operation != null && operation.equals("save")) {
			
			final String extPwd = request.getParameter("extPwd");		// existing password
			final String newPwd = request.getParameter("newPwd");
			final String newPwdC = request.getParameter("newPwdC");
			
			
			// Make sure that all value has been filled
			if( extPwd == null || newPwd == null || newPwdC == null ||
					extPwd.trim().length() == 0 ||
					newPwd.trim().length() == 0 ||
					newPwdC.trim().length() == 0) {
			
				request.setAttribute("error", "Every field on this page is mandatory. You cannot leave it blank");
				dispatchToJsp("ChangeUserPwd.jsp");
				return;
			}
			
			// Make sure that the new password and confirm password matches
			if( !newPwd.equals(newPwdC)) {
				request.setAttribute("error", "The two values for your new password do not match.");
				dispatchToJsp("ChangeUserPwd.jsp");
				return;
			}
			
			// Make sure the new password does not violate company policies
			final PasswordPolicy pp = new PasswordPolicy();
			String s;
			// validatePassword returns null for an acceptable password, otherwise the reason,
			// which is appended to the message.
			if( (s = PasswordPolicy.validatePassword(newPwd)) != null) {
				request.setAttribute("error", "Your password does not comply with company policies. " +s);
				dispatchToJsp("ChangeUserPwd.jsp");
				return;
			}
			
			// Make sure that the existing password is typed correct. 
			final String userName = worker.getUserName();
			final UserManager um = UserManagerFactory.getInstance().createUserManager();
			// The login comes from the session and is checked together with the typed existing
			// password.
			final DefaultUserHolder uh = um.fetchUserHolder(userName, extPwd);
			if( uh == null) {
				// If the user holder could not be obtained, it means that
				// current user logged in with other password and is now trying
				// to change password with some other password
				request.setAttribute("error", "Your existing password is incorrect. Please try again.");
				dispatchToJsp("ChangeUserPwd.jsp");
				return;
			}
			
			// everything is fine, change the password
			uh.setPassword(newPwd);
			um.modifyUser( uh);
			um.save();
			
			// Redirect to the home page of the application
			try {
            	response.sendRedirect("app");
			} catch (IOException e) {				
            	LoggingFW.log( LoggingFW.ERROR, this, e.getMessage(), e);
			}
		} else {
			dispatchToJsp("ChangeUserPwd.jsp");
		}
	}
}
