package com.velronia.syncrify.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.LoginThrottle;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;

/**
 * This servlet serves various purposes to allow control from the client applications
 */
public class ClientUtils extends SyncrifyHandler {

	@Override
	protected void dealWithIt() {
		String login = request.getParameter("uid");
		String password = request.getParameter("pwd");
		String passportNumber = request.getParameter("pn");
		String cmd = request.getParameter("st");

		// The throttle is checked before any credential lookup. It answers with the same 001 as a
		// failed login, so the two cases look alike to the client.
		if (LoginThrottle.getInstance().isThrottled(request, login, password)) {
			LoggingFW.log(30000, this, "User: " + login + " is blocked from removing top level folder due to several incorrect login attempts.");
			displayText("001");
			return;
		}

		if (password == null || password.trim().length() == 0) {
			// A blank password is replaced so the lookup never runs with an empty password.
			password = "SomeInvalidValue";
		}

		UserManager manager = UserManagerFactory.getInstance().createUserManager();
		DefaultUserHolder holder = manager.fetchUserHolder(login, password);
		if (holder == null) {
			displayText("001");
			// Only failed logins are recorded for throttling here.
			LoginThrottle.getInstance().recordAttempt(request, login, password, false);
			return;
		}
		// Replies are: 001 login refused, 100 deletion started, 000 authenticated with no
		// recognised command.
		if (cmd != null && cmd.equals("dov")) {
			// Delete older versions of my files
			removeOlderVersions(passportNumber, holder);
			return;
		}

		if (cmd != null && cmd.equals("def")) {
			// Delete files
			removeFiles(holder);
			return;
		}

		displayText("000");
	}

	/**
	 * Starts a delete task for the profile folder in a different thread
	 * 
	 * @param profileName
	 * @param holder
	 */
	private void removeOlderVersions(String profileName, DefaultUserHolder holder) {
		File profileFolder = holder.getProfileFolder(profileName);
		LoggingFW.log(20000, this, "Removing older versions from: " + profileFolder.getAbsolutePath() + ". Request received from "
				+ request.getRemoteAddr() + ", " + holder.getLogin());

		// The reply is sent before the thread starts, so the client learns only that deletion
		// began, not whether it finished.
		displayText("100");

		// The pn parameter names the profile folder whose older versions are removed.
		DeleteReportTask delTask = new DeleteReportTask(this, profileFolder, profileName, holder);
		Thread myThread = new Thread(delTask);
		myThread.start();
	}

	/**
	 * Starts a delete task for the user's repository in a different thread
	 * 
	 * @param holder
	 */
	private void removeFiles(DefaultUserHolder holder) {
		// Get the top level folder of user's repository
		File folder = holder.getFullRepositoryPath();
		LoggingFW.log(20000, this, "Removing older versions from: " + folder.getAbsolutePath() + ". Request received from "
				+ request.getRemoteAddr() + ", " + holder.getLogin());

		displayText("100");

		// The whole top-level repository folder of the user is deleted in the background.
		FileDeleteTask delTask = new FileDeleteTask(this, folder);
		Thread myThread = new Thread(delTask);
		myThread.start();
	}
}
