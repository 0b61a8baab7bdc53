package com.velronia.syncrify.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.sradef.util.LoginAttemptTracker;
import com.velronia.syncrify.cache.LicenseChecker;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Request: e, p, h
 * Reply: Text
 * 
 * Replies back with the list of profiles for the specified user. One profile 
 * per line.
 */
public class ListProfiles extends AbstractPageHandler {
	/**
	 * Replies "." when a credential is blank or the caller is blocked, and "-" when the
	 * credentials are wrong. Only a successful lookup yields the profile list.
	 */
	@Override
	public boolean handle() {
		// e: the email address of the end user
		// p: the password of the end user
		// h: a profile name that is left out of the reply
		String email = request.getParameter("e");
		String password = request.getParameter("p");
		String clientHomeDir = request.getParameter("h");

		if (email == null || password == null || email.trim().length() == 0 || password.trim().length() == 0) {
			displayText(".");
			return true;
		}
		
		// If too many failed attempts of this user, then declare the user as guilty until proven otherwise
		if (LoginAttemptTracker.getInstance().isBlocked(request, email, password)) {
			LoggingFW.log(LoggingFW.WARN, this, "User: "+email+" is blocked from fetching profiles due to too many incorrect login attempts.");
			displayText(".");
			return true;
		}
		
		UserManager um = UserManagerFactory.getInstance().createUserManager();
		DefaultUserHolder userHolder = um.fetchUserHolder(email, password);
		if (userHolder == null) {
			displayText("-");
			// Record the failed attempt.
			LoginAttemptTracker.getInstance().recordAttempt(request, email, password, false);			
		} else {
			LoginAttemptTracker.getInstance().recordAttempt(request, email, password, true);
			List targets = userHolder.getProfiles(true);
			
			StringBuffer sb = new StringBuffer();

		    LicenseChecker licenseChecker = new LicenseChecker();
		    // With license type 0 or 1 and at least five profiles, the marker is appended after
		    // the real profiles, so it comes out as the last line.
		    int licenseType = licenseChecker.getStatus();

		    // For 2 or higher, there are no restrictions
		    boolean noMoreProfilesPlease = licenseType < 2 && targets.size() >= 5;
		    if (noMoreProfilesPlease) {
			    // Lower license types allow five profiles per user. The special profile
			    // "NO_MORE_PLEASE" tells the client that no more profiles can be added.
			    targets.add("NO_MORE_PLEASE");
		    }
		    
		    // Skip the excluded profile and duplicates
		    Set st = new HashSet();
			for (int i=0; i<targets.size(); i++) {
				// A null h never matches, so nothing is skipped. This match ignores case but the
				// duplicate check below does not, so "Docs" and "docs" both appear.
				if (((String) targets.get(i)).equalsIgnoreCase(clientHomeDir))
					continue;
				if (!st.contains(targets.get(i))) {
					st.add(targets.get(i));					
					// Every line ends with CRLF, including the last one. A user with no profiles
					// gets an empty reply.
					sb.append(targets.get(i)+"\r\n");
				}
			}

			displayText(sb.toString());
		}
		return true;
	}
}
