/*
 * Answers a client's request for its profile names as plain text, using credentials from the "e"
 * and "p" parameters. Missing credentials or a blocked login give ".", and a failed login gives
 * "-", which is recorded as a failed attempt. Otherwise the names are written one per line with
 * CRLF endings, with duplicates dropped and the name given in "h" left out.
 */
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

public class ListProfiles extends AbstractPageHandler {

	@Override
	public boolean handle() {
		
		String email = request.getParameter("e");
		String password = request.getParameter("p");
		String exclude  = request.getParameter("h");  // Exclude this one from showing up
		if ( email == null || password == null || email.trim().length() == 0 || password.trim().length() == 0){
			displayText(".");
			return true;
		}
		
		// Before even authenticating, check if the user is not locked out
		if ( LoginAttemptTracker.getInstance().isBlocked(request, email, password) ){
			LoggingFW.log( 30000, this, "User: " + email + " is blocked from fetching profiles due to too many incorrect login attempts.");
			displayText(".");
			return true;
		}
		
		UserManager um = UserManagerFactory.getInstance().createUserManager();
		DefaultUserHolder  u = um.fetchUserHolder(email, password);
		if ( u == null ) {
			displayText("-");
			LoginAttemptTracker.getInstance().recordAttempt(request, email, password, false);
			return true;
		} else {
			
			LoginAttemptTracker.getInstance().recordAttempt(request, email, password, true);
			
			// Fetch profiles
			List profiles = u.getProfiles(true);
			StringBuffer text = new StringBuffer();
			
			// Check the type of license to see how many profiles can be returned at maximum
			int status = new LicenseChecker().getStatus();
			boolean restrict = false;
			// With a license status below 2 and at least five profiles, a marker entry is added to
			// the end of the list. For example, status 1 with 5 profiles gives 6 lines, while
			// status 2 with 10 profiles adds no marker.
			if ( status < 2 && profiles.size() >= 5 ){
				restrict = true;
			}
			
			if ( restrict ) {
				profiles.add("NO_MORE_PLEASE");
			}
			
			Set duplicates = new HashSet();
			for ( int i = 0; i < profiles.size(); i++){
				
				// equalsIgnoreCase(null) is false, so a missing "h" excludes nothing. The
				// exclusion ignores case, but the duplicate check below does not, so "A" and "a"
				// are both written.
				if ( ((String)profiles.get(i)).equalsIgnoreCase(exclude) ) {
					// Skip the profile named by the "h" parameter
					continue;
				}
				
				if ( !duplicates.contains(((String)profiles.get(i)) )) {
					duplicates.add((String)profiles.get(i));
				    text.append((String)profiles.get(i)).append("\r\n");
				}
				
			}
			displayText(text.toString());
			return true;
		}
	}
}
